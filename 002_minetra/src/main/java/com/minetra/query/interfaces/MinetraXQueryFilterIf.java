package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;

/**
 * Allows for filtering a list of {@link Item} objects.
 * This filtering must return a list of objects of the same type as the given list.
 */
public interface MinetraXQueryFilterIf {
    
    /**
     * Modifies the intenal behaviour of {@link MinetraXQueryQueryIf}, e.g. allowing setting a new filter for the query.
     * The {@link MinetraXQueryQueryIf} object internally is a {@link FilterModifier}.
     * Use {@link FilterModifier#setFilter} and {@link FilterModifier#setSizeHint} for {@link FilterModifier} objects to
     * change their behaviour.
     */
    public interface FilterModifier {
        /**
         * Sets the given filter for the next execution of the query. That execution will again reset the filter to 
         * its default value.
         */
        public void setFilter(MinetraXQueryFilterIf f);
        /**
         * Sets the given sizeHint for the next execution of the query. That execution will again reset the sizeHint to
         * its default value.
         */
        public void setSizeHint(int i);
    }
    
    /**
     * Minimal interface for filter items Object.
     */
    public interface Item {
        /**
         * @return the {@link MinetraLibraryChildIf} represented by this item, if any, else null. 
         */
        public MinetraLibraryChildIf getLibraryChild();
    }
    
    /**
     * Filter the given list of items, running the filter if necessary. Return the new list to be used in execution.
     * 
     * @param items list of {@link Item} objects (or subclasses).
     * @param modifier {@link MinetraXQueryQueryIf} via {@link FilterModifier}. Call {@link FilterModifier#setFilter(MinetraXQueryFilterIf)} 
     * to set the filter for the next run.
     * 
     * @return filtered list of {@link Item} objects.
     */
    public <ItemType extends Item> List<ItemType> filter(List<ItemType> items, FilterModifier modifier);
}
