package oracle.adfmf.amx.event;

/**
 * Stand-in for the mobile framework's action event, passed to a page's action listener methods.
 * It carries nothing: the app's listeners do not read it.
 */
public class ActionEvent {
}
