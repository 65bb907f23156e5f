package valvadex.agent.api.weaving;

/**
 * Marks a class of a weaving jar that is only there for its nested classes: it is never merged.
 */
public @interface SkipLoad {
}
