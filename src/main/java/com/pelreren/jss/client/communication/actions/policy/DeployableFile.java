package com.pelreren.jss.client.communication.actions.policy;

/**
 * A file a client downloads from a distribution point to run a policy (a package or a script).
 */
public interface DeployableFile
{
}
