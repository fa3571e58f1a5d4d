// Stand-in for the controller SDK (outside code): the idle screen, shown while its menu is closed.
final class UsernameScreen extends AppScreen {
    UsernameScreen(ResumeState ui) {
        super(ui, 0, "CONTROLLER");
    }

    // connects to the last device: none is saved here, so the UI stays idle
    void confirm() {
    }

    // opens the controller menu
    void proceed() {
        ui.screen = ui.list;
    }
}
