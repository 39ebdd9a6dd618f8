package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Implementation class of GroupDialog, providing the dialog for creating a group
 * 
 */
public class CreateGroupDialog extends MinetraGroupDialog{

    private MinetraGroupIf createdGroup;
    
    public CreateGroupDialog(MinetraSessionIf session){
        super("Add a group", session);
    }
    
    /**
     * This group will be added to the grouplist obtained by getGroupList()
     */
    public boolean performAction(){
        MinetraGroupListIf groupList = getGroupList();
        // createdGroup stays null until this runs, so getCreatedGroup returns null for a dialog
        // that was never confirmed.
        createdGroup = groupList.addGroup(nameField.getText());
        return true;
    }
    
    /**
     * 
     * @return the group created in this dialog
     */
    public MinetraGroupIf getCreatedGroup(){
        return createdGroup;
    }

    public boolean fieldsAreValid() {
        //name is required and should be unique in this grouplist
        return super.fieldsAreValid() && !checkNameExists(nameField.getText());
    }
    
}
