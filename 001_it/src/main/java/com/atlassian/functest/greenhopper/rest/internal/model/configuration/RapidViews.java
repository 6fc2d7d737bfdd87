/*
 * Models the manage-boards list with its own nested RapidView and Owner. This RapidView is
 * distinct from the board package's class of the same simple name, so imports must pick the right
 * one.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import java.util.ArrayList;
import java.util.List;

/** The manage-boards page's list of boards, with what the user may do there. */
public class RapidViews
{
    public List<RapidView> views = new ArrayList<>();
    public boolean canCreateBoard;
    public boolean canSeeSavedFilters;

    public static class RapidView
    {
        public Long id;
        public String name;
        /**
         * The board type is kept as plain text.
         */
        public String boardType;
        public boolean canEdit;
        public boolean sprintSupportEnabled;
        public Long filterId;
        public String filterName;
        public Owner owner;

        public Long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Has the same fields as RapidViewEditModel.Owner but is a separate class, so the two are not
     * interchangeable.
     */
    public static class Owner
    {
        public String userName;
        public String displayName;
    }
}
