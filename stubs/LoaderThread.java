// Stand-in for the "more games" catalogue's background loader (outside code). The game starts
// it only when the catalogue names an app property that is set; the stand-in names none, so it
// never runs here and has nothing to load.
final class LoaderThread extends Thread {
    LoaderThread(AudioPlayer player, String source, String detail, String key) {
    }
}
