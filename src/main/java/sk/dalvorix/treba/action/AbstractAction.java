package sk.dalvorix.treba.action;

/**
 * Base URLs shared by the action singletons; each subclass appends its endpoint.
 */
public abstract class AbstractAction {

	protected static final String JSON_URL = "https://www.listsync.example/item/";
	protected static final String JSON_URL_REGISTER = "https://www.listsync.example/register/";
	protected static final String JSON_URL_C2DM = "https://www.listsync.example/userC2DM/";
}
