// Stand-in for the controller SDK (outside code): a message the game shows with a progress
// spinner, here the device search.
final class MessageScreen extends AppScreen {
    String text;
    boolean finished; // set by ResumeState.nextScreen() when the search is over

    MessageScreen(ResumeState ui, String text) {
        super(ui, 2, "CONTROLLER");
        this.text = text;
    }

    // the search may be cancelled while it runs
    boolean canContinue() {
        return !finished;
    }

    // the game closes a finished search: no device is ever found here
    void close() {
        ui.screen = ui.noDevices;
    }

    // cancels the search, back to the menu
    void dismiss() {
        ui.screen = ui.list;
    }
}
