package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.jira.util.Predicate;

import java.util.List;

/**
 * Predicates to find columns and swimlanes of the pool.
 */
public final class PoolSearchTools
{
    private PoolSearchTools()
    {
    }

    /** A column with at least this many cards. */
    public static class MinIssuesPredicate implements Predicate<IssueColumn>
    {
        private final int min;

        public MinIssuesPredicate(int min)
        {
            this.min = min;
        }

        @Override
        public boolean evaluate(IssueColumn column)
        {
            // Visible cards only. A min of 0 or less matches every column.
            return column.getIssues().size() >= min;
        }
    }

    /** A column with exactly this many cards. */
    public static class IssueCountPredicate implements Predicate<IssueColumn>
    {
        private final int count;

        public IssueCountPredicate(int count)
        {
            this.count = count;
        }

        @Override
        public boolean evaluate(IssueColumn column)
        {
            // Visible cards only, so a column whose cards are all hidden matches a count of 0.
            return column.getIssues().size() == count;
        }
    }

    /** A column that holds no sub-task card. */
    public static class NoSubTasksInColumnPredicate implements Predicate<IssueColumn>
    {
        @Override
        public boolean evaluate(IssueColumn column)
        {
            // An empty column matches. Hidden cards are not checked.
            return column.getIssues().stream().noneMatch(WorkIssue::isSubTask);
        }
    }

    /** A swimlane whose last column matches the column predicate. */
    public static class LastColumnInSwimlanePredicate implements Predicate<Swimlane>
    {
        private final Predicate<IssueColumn> columnPredicate;

        public LastColumnInSwimlanePredicate(Predicate<IssueColumn> columnPredicate)
        {
            this.columnPredicate = columnPredicate;
        }

        @Override
        public boolean evaluate(Swimlane swimlane)
        {
            final List<IssueColumn> columns = swimlane.getIssueColumns();
            // A swimlane with no columns never matches.
            return !columns.isEmpty() && columnPredicate.evaluate(columns.get(columns.size() - 1));
        }
    }

    /** A column that holds the card of this issue id. */
    public static class ColumnWithIssuePredicate implements Predicate<IssueColumn>
    {
        private final int issueId;

        public ColumnWithIssuePredicate(int issueId)
        {
            this.issueId = issueId;
        }

        @Override
        public boolean evaluate(IssueColumn column)
        {
            // Includes hidden cards, so a card in a collapsed swimlane still counts.
            return column.getIssues(true).stream().anyMatch(issue -> issue.getId() == issueId);
        }
    }

    /** A column that does not hold the card of this issue id. */
    public static class ColumnWithoutIssuePredicate extends ColumnWithIssuePredicate
    {
        public ColumnWithoutIssuePredicate(int issueId)
        {
            super(issueId);
        }

        @Override
        public boolean evaluate(IssueColumn column)
        {
            // Pure negation, so a hidden card also keeps its column from matching.
            return !super.evaluate(column);
        }
    }
}
