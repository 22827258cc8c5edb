package com.wellevo.lumenite;

/** Runs the lighting self-checks that need no world. */
final class SelfCheck {

   /**
    * Runs the window check first. If it throws, the scheduler check never runs.
    */
   public static void main(String[] args) throws InterruptedException {
      LightWindowCheck.main(args);
      LightSchedulerCheck.run();
   }
}
