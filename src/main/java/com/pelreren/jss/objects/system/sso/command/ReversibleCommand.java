package com.pelreren.jss.objects.system.sso.command;

/**
 * A change that can be taken back when what follows it fails; revert does nothing for a change
 * that was not made.
 */
public interface ReversibleCommand
{
    void execute() throws Exception;

    /**
     * Must be callable whether execute ran, failed or never ran, and more than once.
     */
    void revert();
}
