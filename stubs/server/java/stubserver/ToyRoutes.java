package stubserver;

/**
 * The toy server (base /toy) as a whole. Its endpoints belong to areas and are installed by their
 * route classes (auth sign-in: AuthRoutes, event keys: EventKeysRoutes, trusted devices:
 * TrustedDeviceRoutes); nothing is left here.
 */
public final class ToyRoutes {

    private ToyRoutes() {
    }

    public static void install(PlatformServer server) {
    }
}
