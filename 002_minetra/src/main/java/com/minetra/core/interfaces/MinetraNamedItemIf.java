package com.minetra.core.interfaces;

import java.util.Date;

/**
 * Interface for all named X-Hive objects.
 */
public interface MinetraNamedItemIf extends MinetraObjectIf {
    /**
     * Obtain the authority (ACL) relating to this item.
     *
     * @return the authority (ACL) for this item.
     */
    public MinetraAuthorityIf getAuthority();

    /**
     * Get the timestamp indicating when this object was created.
     *
     * @return the timestamp
     */
    public Date getCreated();

    /**
     * Return the description for this object.
     *
     * @return description.
     */
    public String getDescription();

    /**
     * Get the timestamp indicating when this object was last modified.
     *
     * @return the timestamp
     */
    public Date getLastModified();

    /**
     * @return the name of this object
     */
    public String getName();

    /**
     * Get the user owning this object.
     *
     * @return Owning user.
     */
    public MinetraUserIf getOwner();

    /**
     * Set the description for this object to be <code>description</code>
     *
     * @param description The description.
     */
    public void setDescription(String description);

    /**
     * Set the name of this object to be <code>name</code>.
     *
     * @param name The name.
     */
    public void setName(String name);
}
