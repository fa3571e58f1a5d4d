// The game's glue to the controller SDK: the SDK's UI and the screen the game last set up.
final class GameSession {
    /**
     * Static, so every session shares the one SDK UI.
     */
    static ResumeState resumeState; // the SDK's UI; updateScreen() takes each frame's screen from it
    GameState owner;
    AppScreen shownScreen; // the screen updateScreen() last set up, so each setup runs once

    GameSession(GameState owner) {
        this.owner = owner;
    }
}
