import javax.microedition.midlet.MIDlet;

// Stand-in for the controller SDK (outside code): the stored last device. None is ever saved
// here, so there is no automatic connect at start-up.
final class SaveSlot {
    static SaveSlot load(MIDlet midlet) {
        return null;
    }
}
