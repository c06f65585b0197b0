/*
 * Maps names to integer view identifiers used with findViewById. PlayerManager looks up six of
 * them by name: the control bar, the controls container, the overlay, the two seek indicators and
 * the subtitle view. The other fields are named only by their own numbers.
 */
package player;

public abstract class ViewIds {
    public static int id2131362413 = 2131362413;
    public static int id2131361890 = 2131361890;
    public static int id2131361891 = 2131361891;
    public static int controlBar = 2131361943;
    /**
     * The container that PlayerManager fades in and out; its visibility decides what a short tap
     * does.
     */
    public static int controlsView = 2131361956;
    public static int id2131361957 = 2131361957;
    public static int id2131362003 = 2131362003;
    public static int id2131362006 = 2131362006;
    public static int id2131362019 = 2131362019;
    public static int id2131362038 = 2131362038;
    public static int id2131362051 = 2131362051;
    public static int backwardIndicator = 2131362123;
    public static int id2131362131 = 2131362131;
    public static int id2131362132 = 2131362132;
    public static int id2131362248 = 2131362248;
    public static int forwardIndicator = 2131362265;
    public static int id2131362277 = 2131362277;
    public static int id2131362303 = 2131362303;
    public static int overlayView = 2131362304;
    public static int id2131362322 = 2131362322;
    public static int id2131362345 = 2131362345;
    public static int id2131362346 = 2131362346;
    public static int id2131362347 = 2131362347;
    public static int id2131362348 = 2131362348;
    public static int subtitleView = 2131362349;
    public static int id2131362350 = 2131362350;
    public static int id2131362351 = 2131362351;
}
