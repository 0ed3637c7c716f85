// Stand-in for the outside automation schema's action type; nothing here reads it.
package oracle.opatch.system.db.automation.jaxb;

public class ActionType {
}
