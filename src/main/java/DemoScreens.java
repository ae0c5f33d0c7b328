public final class DemoScreens implements Runnable {
  boolean ready = false;
  boolean running = false;
  private GameMidlet midlet;

  public DemoScreens(GameMidlet midlet) {
    this.midlet = midlet;
  }

  public void run() {
    // Once running is set, the MIDlet's calls reach the game; startApp is called again to start it.
    running = true;
    midlet.startApp();
  }
}
