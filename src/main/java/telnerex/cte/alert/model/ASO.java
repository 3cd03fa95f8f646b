/*
 * Declares what the alert model needs from its host: looking up alert types and categories by
 * application type, loading users, groups and entities, browsing script paths, checking SNMP,
 * building criteria panels and rule-tree roots, and handling custom queries and recipients.
 */
package telnerex.cte.alert.model;

import telnerex.cte.alert.AbstractAlertCritPanel;
import telnerex.cte.common.ui.NetBrowsePath;
import telnerex.cte.component.tree.AlertMultiStateTreeNode;
import telnerex.cte.net.IdNameItem;

import java.util.HashMap;
import java.util.List;

public interface ASO
{
    public AlertType getAlertType(int appTypeId, int typeId);
    public IdNameItem[] getAlertCategories();
    public AlertType[] getAlertTypes(int appTypeId);
    public AlertType[] getCustomAlertTypes();
    public List loadUsersAndGroups();
    public AlertEntityLoader getEntityLoader();
    public void browseScriptPath(boolean showFiles, Alert alert, NetBrowsePath browse_panel, String title);
    public boolean isSNMPInstalled();
    public boolean isSNMPEnabled();
    public AbstractAlertCritPanel getSrmRepPanel(int appType, int categoryId, String criText);
	public void setAssociations(Alert alert);
	public HashMap<Integer, List<Integer>> getClientAppTypeEntitiesMap();
	public HashMap<Integer, List<Integer>> getAppGroupTypeMap();
	public AlertMultiStateTreeNode getAlertRuleRootNode(String title);
	/**
	 * Overload of getAlertTypes(int) whose flag decides whether custom types are included for
	 * appType.
	 */
	public AlertType[] getAlertTypes(int appType, boolean includeCustomtypes);
	public void populateCustomQueryDetails(Alert alert);
	public boolean isCustomRecipientSelected(String recipient);
	public boolean doesQueryReturnHTMLFormattedOutput(String queryFileName);
	   
}
