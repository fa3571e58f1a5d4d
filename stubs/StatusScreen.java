// Stand-in for the controller SDK (outside code): the outcome of an action.
final class StatusScreen extends AppScreen {
    String text;
    int code; // 0 success, else a failure

    StatusScreen(ResumeState ui, String text, int code) {
        super(ui, 3, "CONTROLLER");
        this.text = text;
        this.code = code;
    }

    // back to the menu
    void dismiss() {
        ui.screen = ui.list;
    }
}
