// Stand-in for the controller SDK (outside code): the controller menu.
final class ChoiceScreen extends AppScreen {
    // Slot 0 is CONNECTTOLAST, left null as no last device is saved; the game then starts the
    // cursor on slot 1.
    String[] options = { null, "SEARCHANDCONNECT" };

    ChoiceScreen(ResumeState ui) {
        super(ui, 1, "CONTROLLER");
    }

    // back to idle: the game returns to its options
    void cancel() {
        ui.screen = ui.idle;
    }

    void select(int index) {
        if (index == 1) {
            ui.search.finished = false;
            ui.searchFrames = 0;
            ui.screen = ui.search;
        }
    }
}
