// Stand-in for the controller SDK (outside code): the Bluetooth device link. There is no device
// here, so setting it up does nothing.
final class SessionSetup {
    SessionSetup(int devices) {
    }

    void prepare(GameSession session) {
    }

    void register(GameSession session) {
    }

    void attach(GameSession session) {
    }
}
