package com.im.df.api.ddl.tmp;

/**
 * A schema that announces the invocation descriptions it applies.
 */
public interface InvocationDescriptions {

    /**
     * The listener hears each description that the schema applies from then on.
     */
    void addInvocationDescriptionListener(InvocationDescriptionListener listener);

    void removeInvocationDescriptionListener(InvocationDescriptionListener listener);
}
