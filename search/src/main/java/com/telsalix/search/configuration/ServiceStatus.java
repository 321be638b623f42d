package com.telsalix.search.configuration;

/**
 * A service the search service needs; FAIL until a subclass finds otherwise.
 */
public abstract class ServiceStatus
{
    public enum STATUS { SUCCESS, WARNING, FAIL }

    protected String description;
    protected STATUS status = STATUS.FAIL;

    public ServiceStatus(String id, String name)
    {
        this.description = name + ": unknown";
    }

    public String getDescription() { return description; }

    public STATUS getStatus() { return status; }
}
