package unnamed;

/**
 * Runs the level loader off the frame thread: GameCanvas.loadStep() does one step per call
 * and returns the new progress, so the thread stops once it reports 100. updateLoading (state 3)
 * waits for that before building the world.
 */
final class LoadingThread extends Thread {

   public final void run() {
      // Each call does one load step; yielding between steps gives the frame thread time to draw
      // the progress.
      while(GameCanvas.loadStep() < 100) {
         Thread.yield();
      }
   }
}
