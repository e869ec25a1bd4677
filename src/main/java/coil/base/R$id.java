/*
 * Holds int id constants for views and tags as public static final fields, read directly through
 * the class. Every value but one is a constant initializer; coil_request_manager alone is assigned
 * in the static initializer, which changes how the Java compiler treats references to it. The
 * names are listed in string order, the values are distinct and they rise in that same order.
 */
package coil.base;

/**
 * Has no methods; code reads each id directly as a static field.
 */
public final class R$id {
    public static final int accessibility_action_clickable_span = 2131296275;
    /**
     * Suffixes 0 to 31 sort as text, so _10 follows _1 and _2 follows _19, and the values step by
     * one in that order. For example _2 is _0's value plus 12, not plus 2, so a suffix cannot be
     * found by subtracting _0's value.
     */
    public static final int accessibility_custom_action_0 = 2131296276;
    public static final int accessibility_custom_action_1 = 2131296277;
    public static final int accessibility_custom_action_10 = 2131296278;
    public static final int accessibility_custom_action_11 = 2131296279;
    public static final int accessibility_custom_action_12 = 2131296280;
    public static final int accessibility_custom_action_13 = 2131296281;
    public static final int accessibility_custom_action_14 = 2131296282;
    public static final int accessibility_custom_action_15 = 2131296283;
    public static final int accessibility_custom_action_16 = 2131296284;
    public static final int accessibility_custom_action_17 = 2131296285;
    public static final int accessibility_custom_action_18 = 2131296286;
    public static final int accessibility_custom_action_19 = 2131296287;
    public static final int accessibility_custom_action_2 = 2131296288;
    public static final int accessibility_custom_action_20 = 2131296289;
    public static final int accessibility_custom_action_21 = 2131296290;
    public static final int accessibility_custom_action_22 = 2131296291;
    public static final int accessibility_custom_action_23 = 2131296292;
    public static final int accessibility_custom_action_24 = 2131296293;
    public static final int accessibility_custom_action_25 = 2131296294;
    public static final int accessibility_custom_action_26 = 2131296295;
    public static final int accessibility_custom_action_27 = 2131296296;
    public static final int accessibility_custom_action_28 = 2131296297;
    public static final int accessibility_custom_action_29 = 2131296298;
    public static final int accessibility_custom_action_3 = 2131296299;
    public static final int accessibility_custom_action_30 = 2131296300;
    public static final int accessibility_custom_action_31 = 2131296301;
    public static final int accessibility_custom_action_4 = 2131296302;
    public static final int accessibility_custom_action_5 = 2131296303;
    public static final int accessibility_custom_action_6 = 2131296304;
    public static final int accessibility_custom_action_7 = 2131296305;
    public static final int accessibility_custom_action_8 = 2131296306;
    public static final int accessibility_custom_action_9 = 2131296307;
    /**
     * Neighbouring names need not have neighbouring values: action_container, action_divider and
     * action_image hold 2131296326, 2131296328 and 2131296329.
     */
    public static final int action_container = 2131296326;
    public static final int action_divider = 2131296328;
    public static final int action_image = 2131296329;
    public static final int action_text = 2131296335;
    public static final int actions = 2131296336;
    public static final int async = 2131296383;
    public static final int blocking = 2131296405;
    public static final int chronometer = 2131296448;
    /**
     * Declared without an initializer, so this is not a compile-time constant: other classes read
     * the field at run time instead of having its value copied into them.
     */
    public static final int coil_request_manager;
    public static final int dialog_button = 2131296524;
    public static final int forever = 2131296691;
    public static final int icon = 2131296734;
    public static final int icon_group = 2131296735;
    public static final int info = 2131296748;
    public static final int italic = 2131296852;
    public static final int line1 = 2131296874;
    public static final int line3 = 2131296875;
    public static final int normal = 2131297002;
    public static final int notification_background = 2131297009;
    public static final int notification_main_column = 2131297012;
    public static final int notification_main_column_container = 2131297013;
    public static final int right_icon = 2131297082;
    public static final int right_side = 2131297083;
    /**
     * The thirteen tag_ ids run consecutively from 2131297197 to 2131297209, in the same order as
     * their names.
     */
    public static final int tag_accessibility_actions = 2131297197;
    public static final int tag_accessibility_clickable_spans = 2131297198;
    public static final int tag_accessibility_heading = 2131297199;
    public static final int tag_accessibility_pane_title = 2131297200;
    public static final int tag_on_apply_window_listener = 2131297201;
    public static final int tag_on_receive_content_listener = 2131297202;
    public static final int tag_on_receive_content_mime_types = 2131297203;
    public static final int tag_screen_reader_focusable = 2131297204;
    public static final int tag_state_description = 2131297205;
    public static final int tag_transition_group = 2131297206;
    public static final int tag_unhandled_key_event_manager = 2131297207;
    public static final int tag_unhandled_key_listeners = 2131297208;
    public static final int tag_window_insets_animation_callback = 2131297209;
    public static final int text = 2131297217;
    public static final int text2 = 2131297218;
    public static final int time = 2131297234;
    public static final int title = 2131297235;
    public static final int view_tree_lifecycle_owner = 2131297284;

    static {
        // A blank final must be assigned exactly once before class initialization ends; a missing
        // or second assignment would not compile.
        coil_request_manager = 2131296457;
    }

    /**
     * Every field is static, so an instance carries no state and is never needed to read an id.
     */
    public R$id() {
    }

}
