// Stand-in for the controller SDK (outside code): the base of its four screen kinds. Titles and
// texts are keys the game passes through translate().
class AppScreen {
    int type; // 0 idle, 1 choice list, 2 message with progress, 3 status
    String title;
    ResumeState ui; // the UI this screen belongs to

    AppScreen(ResumeState ui, int type, String title) {
        this.ui = ui;
        this.type = type;
        this.title = title;
    }
}
