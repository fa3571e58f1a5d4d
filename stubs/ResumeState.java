// Stand-in for the controller SDK (outside code): its UI, a small state machine over translate()
// keys. Idle; proceed() opens the menu; a search shows progress for 60 frames and, as
// no device is ever found here, ends in NODEVICESFOUND; dismissing that returns to the menu, and
// cancelling the menu returns to idle.
final class ResumeState {
    UsernameScreen idle = new UsernameScreen(this);
    ChoiceScreen list = new ChoiceScreen(this);
    MessageScreen search = new MessageScreen(this, "SEARCHINGFORDEVICES");
    StatusScreen noDevices = new StatusScreen(this, "NODEVICESFOUND", 1);
    AppScreen screen = idle; // the same object until the UI moves on
    int searchFrames; // frames the search has run

    // The setup and the slot may be null: with no device there is nothing to keep from either.
    static ResumeState from(SessionSetup setup, SaveSlot slot) {
        return new ResumeState();
    }

    // true while an automatic connect runs; none does here
    boolean isActive() {
        return false;
    }

    // The game asks once a frame, so the search counts its time in these calls.
    AppScreen nextScreen() {
        if (screen == search && ++searchFrames == 60) {
            search.finished = true;
        }
        return screen;
    }
}
