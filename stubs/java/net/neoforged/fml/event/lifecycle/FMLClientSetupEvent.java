// Stand-in for FML's FMLClientSetupEvent: client setup on the mod bus; queued work runs after all handlers.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        work.add(runnable);
        results.add(result);
        return result;
    }

    /** Runs the queued work in order, as the loader does on the main thread after the event. */
    public void runQueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            // A throwing runnable escapes here, leaving futures pending; in FML its future
            // completes exceptionally.
            work.get(i).run();
            results.get(i).complete(null);
        }
    }
}
