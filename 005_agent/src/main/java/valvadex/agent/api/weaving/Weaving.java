package valvadex.agent.api.weaving;

/**
 * Marks a class of a weaving jar that is merged into the library class of the same name.
 */
public @interface Weaving {
}
