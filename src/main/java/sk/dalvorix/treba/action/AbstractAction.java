package sk.dalvorix.treba.action;

/**
 * Base URLs shared by the action singletons; each subclass appends its endpoint.
 */
public abstract class AbstractAction {

	/** The list server; the Java system property treba.server points the app at another one. */
	private static final String SERVER = System.getProperty("treba.server", "https://www.listsync.example");
	protected static final String JSON_URL = SERVER + "/item/";
	protected static final String JSON_URL_REGISTER = SERVER + "/register/";
	protected static final String JSON_URL_C2DM = SERVER + "/userC2DM/";
}
