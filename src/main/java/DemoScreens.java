public final class DemoScreens implements Runnable {
  boolean started = false;
  boolean finished = false;
  private GameMidlet midlet;

  public DemoScreens(GameMidlet midlet) {
    this.midlet = midlet;
  }

  public void run() {
    // Once finished is set, the MIDlet's calls reach the game; startApp is called again to start it.
    finished = true;
    midlet.startApp();
  }
}
