package juz.amma.lengkap.juz.amma.lengkap;

/**
 * STAND-IN for the ad SDK's configuration, an outside service not rebuilt: the screens read this value and never
 * use it.
 */
public final class AdConstants {

    private AdConstants() {
    }

    public static final class AdConfig {
        public static int value;

        private AdConfig() {
        }
    }
}
