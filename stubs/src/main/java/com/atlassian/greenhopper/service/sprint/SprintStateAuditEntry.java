/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

/** The data of a sprint's state-change audit entry. */
public class SprintStateAuditEntry
{
    public enum Operation
    {
        OPEN, CLOSE
    }

    private Operation operation;

    public SprintStateAuditEntry(Operation operation)
    {
        this.operation = operation;
    }

    public Operation getOperation()
    {
        return operation;
    }
}
