package juz.amma.lengkap.juz.amma.lengkap;

/**
 * STAND-IN for the ad SDK, which is an outside service and not rebuilt: the screens call these on create and on
 * restart; here they do nothing.
 */
public final class AdInitializer {

    private AdInitializer() {
    }

    public static void initialize() {
    }

    public static void refresh() {
    }
}
