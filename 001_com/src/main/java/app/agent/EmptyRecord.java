package app.agent;

/**
 * Record type that adds nothing to its base.
 */
public class EmptyRecord extends BaseRecord {

}
