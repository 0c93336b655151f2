/*
 * Example caller of RealmClient, not part of the war: fetches a parent realm's records as a task
 * for the shared kind of pool, caches them in a folder and prints them. See README.md.
 *
 * Usage: FetchParent <parent url> <cache folder>
 */
import com.evrovio.torus2.RealmClient;
import com.evrovio.torus2.model.ParentRealm;
import com.evrovio.torus2.model.Record.Layer;
import com.evrovio.torus2.rw.RealmReaderWriter;
import com.evrovio.torus2.util.Pair;
import com.evrovio.utils.MDCThreadPoolExecutor;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class FetchParent {

    public static void main(String[] args) throws Exception {
        String url = args[0];
        RealmReaderWriter rw = new RealmReaderWriter(new File(args[1]));
        ParentRealm parent = new ParentRealm("parent", url, new Date());
        ExecutorService pool = MDCThreadPoolExecutor.newCachedThreadPool();
        try {
            Pair<List<Layer>,Date> cached = rw.readWorldRecordsForParent(parent.getId());
            Date lastRefreshed = cached != null ? cached.getSecond() : null;
            List<Layer> layers = pool.submit(new RealmClient().fetchAndCacheRecordsAsync(url, 0, parent, rw, lastRefreshed)).get();
            for (Layer l : layers) {
                System.out.println(l.getId() + "\t" + l.getName() + "\t" + l.getRealmName() + "\t" + l.getField("originalUri"));
            }
        } catch (ExecutionException ee) {
            System.out.println("Failed: " + ee.getCause().getMessage());
        } finally {
            pool.shutdown();
        }
    }
}
