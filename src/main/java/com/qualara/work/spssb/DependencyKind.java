package com.qualara.work.spssb;

/**
 * String constants naming the kinds of dependency.
 */
public interface DependencyKind
{
      /**
       * Identifies a dependency as a repository connection.
       */
     public static final String REPOSITORY_CONNECTION = "repository_connection";
}
