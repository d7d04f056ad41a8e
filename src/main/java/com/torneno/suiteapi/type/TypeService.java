package com.torneno.suiteapi.type;

/** The public type service; handed in as a bean. */
public interface TypeService {
}
