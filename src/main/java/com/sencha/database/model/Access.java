/*
 * Three visibility levels; Column stores one and defaults to PUBLIC.
 */
package com.sencha.database.model;

public enum Access
{
    PUBLIC,
    PROTECTED,
    PRIVATE;
}
