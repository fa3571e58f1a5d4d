import java.util.Vector;

/**
 * Every text of the game in English and French: the string indices, the text pages and the menus.
 * Any language code other than "fr" gets the English texts.
 */
final class StringTable {
    /**
     * 162 slots, indices 0-161; an index missing from KEYS stays null.
     */
    static String[] strings; // by string index
    static String[][] lines; // text pages, shared with TimerService
    String noticeTitle, noticeText; // shown for 4 s when the licence check answers 2
    private final String language;

    /**
     * One shared empty array for pages without text, so they draw nothing instead of failing on
     * null.
     */
    private static final String[] NONE = {};

    // The string indices the texts of each language fill, in order. 0-13 (menu titles, help
    // topics) and 72-73 (licence notice) are indices the code leaves free.
    private static final short[] KEYS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        18, 39, 53, 56, 57, 58, 59, 60,
        62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
        76, 77, 78, 79, 80, 81, 82,
        91, 98, 99, 100, 101, 102, 103, 104, 105,
        117, 118, 119, 120, 128,
        129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144,
        145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
        160, 161};

    /**
     * Entry i of each language fills strings[KEYS[i]]. Both rows must keep KEYS's order and
     * length; a shorter row makes the loop at 523 run past its end.
     */
    private static final String[][] TEXTS = {{
        // 0-13
        "MAIN MENU", "PAUSED", "QUIT THIS GAME?", "NAME NOT SAVED", "ENTER YOUR NAME", "NAME SAVED",
        "WAITING FOR THE OTHER PLAYERS", "EXIT THE GAME?", "ENABLE SOUND?", "DELETE ALL SAVED DATA?",
        "SENDING SCORE", "HOW TO PLAY", "CONTROLS", "SCORING",
        // 18-60
        "NO BONUS", "CATCH BONUS", "CONNECTING...", "YES", "HELP", "SELECT", "EDIT NAME", "SUBMIT SCORE",
        // 62-73
        "CHECKING LICENCE", "PLEASE WAIT...", "LICENCE CHECK FAILED", "COM CATCH", "NO",
        "PLEASE RESTART THE GAME", "LICENCE EXPIRED", "PLEASE RENEW YOUR LICENCE", "CONNECTION FAILED",
        "CHECK NETWORK SETTINGS", "LICENCE CHECKED", "THANK YOU FOR PLAYING",
        // 76-82
        "PLEASE WAIT", "PAUSE", "BACK", "EXIT", "MENU", "HI-SCORE", "RANKING",
        // 91-105
        "QUIT", "RESUME", "YES", "NO", "OPTIONS", "RESET DATA", "LANGUAGE", "SOUND: ON", "SOUND: OFF",
        // 117-128
        "MORE GAMES", "PLAY", "HELP", "GAME OVER", "VIEW RANKING",
        // 129-144
        "CONTROLLER", "CONNECT TO LAST", "QUICK CONNECT", "SEARCH AND CONNECT", "DISCONNECT",
        "SEARCHING FOR DEVICES...", "SEARCHING FOR DEVICES... %0 FOUND", "LOOKING UP DEVICE NAMES... %0",
        "CANCELLING DEVICE SEARCH...", "NO DEVICES FOUND", "CONNECTING TO %0...", "CONNECTED TO %0",
        "FAILED TO CONNECT", "DISCONNECTING FROM %0...", "DISCONNECTED FROM %0", "FAILED TO DISCONNECT",
        // 145-159
        "OK", "CANCEL", "BACK", "AUTO CONNECT: ON", "AUTO CONNECT: OFF", "AUTO CONNECT ENABLED",
        "AUTO CONNECT DISABLED", "RETRY", "UNABLE TO START BLUETOOTH", "UNABLE TO SEARCH",
        "UNABLE TO CONNECT", "UNABLE TO SEND DATA", "UNABLE TO RECEIVE DATA", "CONNECTION LOST",
        "AUTO CONNECT LINKS TO THE LAST CONTROLLER AT START-UP",
        // 160-161
        "PLAYER ONE", "READY!"
    }, {
        // 0-13
        "MENU PRINCIPAL", "PAUSE", "QUITTER LA PARTIE ?", "NOM NON ENREGISTR\u00c9", "ENTREZ VOTRE NOM",
        "NOM ENREGISTR\u00c9", "EN ATTENTE DES AUTRES JOUEURS", "QUITTER LE JEU ?", "ACTIVER LE SON ?",
        "EFFACER TOUTES LES DONN\u00c9ES ?", "ENVOI DU SCORE", "COMMENT JOUER", "COMMANDES", "POINTS",
        // 18-60
        "PAS DE BONUS", "BONUS DE CAPTURE", "CONNEXION...", "OUI", "AIDE", "CHOISIR", "MODIFIER LE NOM",
        "ENVOYER LE SCORE",
        // 62-73
        "V\u00c9RIFICATION DE LA LICENCE", "VEUILLEZ PATIENTER...", "\u00c9CHEC DE LA V\u00c9RIFICATION",
        "CAPTURE ORDI", "NON", "VEUILLEZ RELANCER LE JEU", "LICENCE EXPIR\u00c9E",
        "VEUILLEZ RENOUVELER LA LICENCE", "\u00c9CHEC DE LA CONNEXION", "V\u00c9RIFIEZ LES R\u00c9GLAGES R\u00c9SEAU",
        "LICENCE V\u00c9RIFI\u00c9E", "MERCI ET BON JEU !",
        // 76-82
        "VEUILLEZ PATIENTER", "PAUSE", "RETOUR", "QUITTER", "MENU", "RECORD", "CLASSEMENT",
        // 91-105
        "QUITTER", "REPRENDRE", "OUI", "NON", "OPTIONS", "EFFACER LES DONN\u00c9ES", "LANGUE",
        "SON : ACTIV\u00c9", "SON : COUP\u00c9",
        // 117-128
        "PLUS DE JEUX", "JOUER", "AIDE", "FIN DE PARTIE", "VOIR LE CLASSEMENT",
        // 129-144
        "MANETTE", "DERNI\u00c8RE MANETTE", "CONNEXION RAPIDE", "RECHERCHER ET CONNECTER", "D\u00c9CONNECTER",
        "RECHERCHE D'APPAREILS...", "RECHERCHE D'APPAREILS... %0 TROUV\u00c9(S)",
        "RECHERCHE DES NOMS D'APPAREILS... %0", "ANNULATION DE LA RECHERCHE...", "AUCUN APPAREIL TROUV\u00c9",
        "CONNEXION \u00c0 %0...", "CONNECT\u00c9 \u00c0 %0", "\u00c9CHEC DE LA CONNEXION", "D\u00c9CONNEXION DE %0...",
        "D\u00c9CONNECT\u00c9 DE %0", "\u00c9CHEC DE LA D\u00c9CONNEXION",
        // 145-159
        "OK", "ANNULER", "RETOUR", "CONNEXION AUTO : OUI", "CONNEXION AUTO : NON",
        "CONNEXION AUTO ACTIV\u00c9E", "CONNEXION AUTO D\u00c9SACTIV\u00c9E", "R\u00c9ESSAYER",
        "IMPOSSIBLE DE D\u00c9MARRER LE BLUETOOTH", "RECHERCHE IMPOSSIBLE", "CONNEXION IMPOSSIBLE",
        "ENVOI DES DONN\u00c9ES IMPOSSIBLE", "R\u00c9CEPTION DES DONN\u00c9ES IMPOSSIBLE", "CONNEXION PERDUE",
        "LA CONNEXION AUTO RELIE LA DERNI\u00c8RE MANETTE AU D\u00c9MARRAGE",
        // 160-161
        "JOUEUR UN", "PR\u00caT !"
    }};

    // The text pages each language fills, in order: help topics 0-2 (menu 17), the title prompt
    // 3, the score-upload failures 15-18 and "no score to submit" 19. Page 14 is written by the
    // game; the others stay empty.
    private static final byte[] PAGE_NUMBERS = {0, 1, 2, 3, 15, 16, 17, 18, 19};

    /**
     * Row i of each language becomes lines[PAGE_NUMBERS[i]], so both rows follow PAGE_NUMBERS's
     * order.
     */
    private static final String[][][] PAGES = {{
        {"GUIDE YOUR HERO THROUGH THE MAZE AND EAT ALL THE DOTS TO CLEAR THE STAGE.", "",
            "FOUR GHOSTS CHASE YOU. IF ONE OF THEM CATCHES YOU, YOU LOSE A LIFE. THE GAME IS OVER "
            + "WHEN NO LIVES ARE LEFT.", "",
            "THE POWER PELLETS FRIGHTEN THE GHOSTS FOR A SHORT TIME. CATCH A FRIGHTENED GHOST TO SEND "
            + "IT BACK TO ITS HOUSE AND SCORE BONUS POINTS.", "",
            "A BONUS ITEM APPEARS TWICE IN EVERY STAGE. EAT IT BEFORE IT GOES.", "",
            "THE TUNNELS AT THE SIDES OF THE MAZE LEAD TO THE OTHER SIDE.", "",
            "YOU GET AN EXTRA LIFE AT 10000 POINTS."},
        {"MOVE: JOYSTICK OR 2, 4, 6, 8.", "",
            "PAUSE: LEFT SOFT KEY. THE PAUSE MENU LETS YOU RESUME, CHANGE THE OPTIONS, READ THE HELP "
            + "OR QUIT.", "",
            "MENUS: MOVE WITH UP AND DOWN, CHOOSE WITH 5 OR SELECT, GO BACK WITH THE RIGHT SOFT KEY.", "",
            "TITLE SCREEN: PRESS 5 TO PLAY."},
        {"DOT: 10 POINTS", "POWER PELLET: 50 POINTS",
            "FRIGHTENED GHOST: FROM 200 POINTS, RISING WITH EACH CATCH", "BONUS ITEM: EXTRA POINTS",
            "", "EXTRA LIFE AT 10000 POINTS.", "", "YOUR HIGH SCORE IS KEPT ON THE PHONE."},
        {"PRESS 5 TO PLAY"},
        {"THE SERVER IS BUSY.", "PLEASE TRY AGAIN LATER."},
        {"NETWORK ERROR.", "PLEASE TRY AGAIN LATER."},
        {"YOUR SCORE COULD NOT BE SENT."},
        {"THIS NAME CANNOT BE USED.", "PLEASE CHOOSE ANOTHER NAME."},
        {"NO NEW HIGH SCORE TO SUBMIT.", "SET A NEW HIGH SCORE, THEN TRY AGAIN."}
    }, {
        {"GUIDEZ VOTRE H\u00c9ROS DANS LE LABYRINTHE ET MANGEZ TOUTES LES PASTILLES POUR FINIR LE NIVEAU.",
            "",
            "QUATRE FANT\u00d4MES VOUS POURSUIVENT. SI L'UN D'EUX VOUS ATTRAPE, VOUS PERDEZ UNE VIE. LA "
            + "PARTIE EST FINIE QUAND IL NE VOUS RESTE PLUS DE VIE.", "",
            "LES SUPER-PASTILLES EFFRAIENT LES FANT\u00d4MES PENDANT UN COURT MOMENT. ATTRAPEZ UN FANT\u00d4ME "
            + "EFFRAY\u00c9 POUR LE RENVOYER DANS SA MAISON ET GAGNER DES POINTS.", "",
            "UN BONUS APPARA\u00ceT DEUX FOIS PAR NIVEAU. MANGEZ-LE AVANT QU'IL DISPARAISSE.", "",
            "LES TUNNELS SUR LES C\u00d4T\u00c9S DU LABYRINTHE M\u00c8NENT DE L'AUTRE C\u00d4T\u00c9.", "",
            "VOUS GAGNEZ UNE VIE SUPPL\u00c9MENTAIRE \u00c0 10000 POINTS."},
        {"DIRECTION : JOYSTICK OU 2, 4, 6, 8.", "",
            "PAUSE : TOUCHE GAUCHE. LE MENU PAUSE PERMET DE REPRENDRE, DE CHANGER LES OPTIONS, DE LIRE "
            + "L'AIDE OU DE QUITTER.", "",
            "MENUS : CHOISISSEZ AVEC HAUT ET BAS, VALIDEZ AVEC 5 OU CHOISIR, REVENEZ AVEC LA TOUCHE "
            + "DROITE.", "",
            "\u00c9CRAN TITRE : APPUYEZ SUR 5 POUR JOUER."},
        {"PASTILLE : 10 POINTS", "SUPER-PASTILLE : 50 POINTS",
            "FANT\u00d4ME EFFRAY\u00c9 : \u00c0 PARTIR DE 200 POINTS, DE PLUS EN PLUS \u00c0 CHAQUE PRISE",
            "BONUS : POINTS EN PLUS", "", "VIE SUPPL\u00c9MENTAIRE \u00c0 10000 POINTS.", "",
            "VOTRE RECORD EST GARD\u00c9 DANS LE T\u00c9L\u00c9PHONE."},
        {"APPUYEZ SUR 5 POUR JOUER"},
        {"LE SERVEUR EST OCCUP\u00c9.", "VEUILLEZ R\u00c9ESSAYER PLUS TARD."},
        {"ERREUR R\u00c9SEAU.", "VEUILLEZ R\u00c9ESSAYER PLUS TARD."},
        {"VOTRE SCORE N'A PAS PU \u00caTRE ENVOY\u00c9."},
        {"CE NOM NE PEUT PAS \u00caTRE UTILIS\u00c9.", "VEUILLEZ CHOISIR UN AUTRE NOM."},
        {"AUCUN NOUVEAU RECORD \u00c0 ENVOYER.", "BATTEZ VOTRE RECORD, PUIS R\u00c9ESSAYEZ."}
    }};

    // Menus: number, title, items (all string indices). Menu 1 holds MORE GAMES (117) only with
    // the catalogue and the online slot (60, relabelled 128 by the game) only with high scores.
    // Menus 5, 7 and 12 have no items: their title is the message. Menus 0, 20 and 21 are filled
    // by the game.
    private static final short[][] MENUS = {
        {1, 0, 118, 101, 119, 117, 91, 60},
        {2, 1, 98, 101, 119, 91},
        {4, 2, 99, 100},
        {5, 3},
        {6, 4},
        {7, 5},
        {12, 6},
        {13, 7, 99, 100},
        {14, 8, 99, 100},
        {15, 101, 104, 59, 103, 102, 129},
        {16, 9, 56, 66},
        {17, 119, 11, 12, 13},
        {18, 1, 98, 101, 119, 91},
        {23, 10, 63}};

    StringTable(String languageCode, boolean catalogue, boolean highScores) {
        // Any other code gives English, null included, as "fr".equals(null) is false.
        int lang = "fr".equals(languageCode) ? 1 : 0;
        language = lang == 0 ? "en" : "fr";
        // 162 = the highest index, 161, plus one.
        strings = new String[162];
        for (int i = KEYS.length - 1; i >= 0; i--) {
            strings[KEYS[i]] = TEXTS[lang][i];
        }
        noticeTitle = strings[72];
        noticeText = strings[73];

        // Pages 0-19. Every slot gets NONE first, so pages nobody fills are empty, not null.
        lines = new String[20][];
        for (int i = lines.length - 1; i >= 0; i--) {
            lines[i] = NONE;
        }
        for (int i = PAGE_NUMBERS.length - 1; i >= 0; i--) {
            // 206 = 240 - 2 * 17: drawPage starts lines at x 17, which leaves the same 17 px on
            // the right.
            lines[PAGE_NUMBERS[i]] = wrap(PAGES[lang][i], 206);
        }
        // page 14: rows the game writes in place (text, then 8 spinner rows)
        lines[14] = new String[14];
        // Rows start as "" rather than null, as drawPage calls startsWith on each.
        for (int i = lines[14].length - 1; i >= 0; i--) {
            lines[14][i] = "";
        }
        // TimerService gets this very array, so rows the game writes into lines[14] show on its
        // pages.
        TimerService.lines = lines;

        for (int m = MENUS.length - 1; m >= 0; m--) {
            short[] menu = MENUS[m];
            Vector items = new Vector();
            for (int i = 2; i < menu.length; i++) {
                // 117 is dropped without the catalogue and 60 without high scores. With neither,
                // menu 1 keeps 118, 101, 119, 91.
                if ((menu[i] != 117 || catalogue) && (menu[i] != 60 || highScores)) {
                    items.addElement(strings[menu[i]]); // the very object, items are compared
                }
            }
            // The title is a one-element array. Menus whose entry has only number and title get an
            // empty item array.
            MenuPainter.labels[menu[0]] = new String[]{strings[menu[1]]};
            MenuPainter.items[menu[0]] = toArray(items);
            MenuPainter.disabledItems[menu[0]] = null; // nothing disabled
        }
    }

    String currentLanguage() {
        return language;
    }

    /**
     * Wraps each line to width pixels, at spaces, or inside a word wider than width. Lines are
     * never joined; lines that fit are kept as the same objects, so wrapping twice changes nothing.
     * A "%C%" prefix is not measured and is repeated on each part.
     */
    static String[] wrap(String[] text, int width) {
        Vector out = new Vector();
        for (int i = 0; i < text.length; i++) {
            // The mark is kept apart so it is not measured, then put back on each part.
            String mark = text[i].startsWith("%C%") ? "%C%" : "";
            String rest = text[i].substring(mark.length());
            if (fits(rest, width)) {
                // Added as the same object, not a copy.
                out.addElement(text[i]);
                continue;
            }
            while (rest.length() > 0) {
                int end = rest.length();
                if (!fits(rest, width)) {
                    // the longest head that fits (at least one character), cut at its last space
                    end = 1;
                    // rest does not fit, so this stops before end reaches rest.length().
                    while (fits(rest.substring(0, end + 1), width)) {
                        end++;
                    }
                    // The search includes index end, so a space right after the fitting head is a
                    // cut point. A space at 0 is ignored, as cutting there would give an empty
                    // part.
                    int space = rest.lastIndexOf(' ', end);
                    if (space > 0) {
                        end = space;
                    }
                }
                out.addElement(mark + rest.substring(0, end));
                // The trim drops the space at the cut; rest that is only spaces ends the loop.
                rest = rest.substring(end).trim();
            }
        }
        return toArray(out);
    }

    /** Splits s at its line breaks; null gives no lines. */
    static String[] prepare(String s) {
        Vector out = new Vector();
        if (s != null) {
            int start = 0;
            int end;
            // "a\nb\n" gives "a", "b", "": a trailing break adds an empty last line, and "" gives
            // one empty line.
            while ((end = s.indexOf('\n', start)) != -1) {
                out.addElement(s.substring(start, end));
                start = end + 1;
            }
            out.addElement(s.substring(start));
        }
        return toArray(out);
    }

    private static boolean fits(String s, int width) {
        return TextPainter.font.measureWidth(s, (byte) 1) <= width;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
