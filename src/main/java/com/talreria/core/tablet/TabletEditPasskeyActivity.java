/*
 * Tablet version of the passkey editing screen, inheriting all behaviour unchanged.
 */
package com.talreria.core.tablet;

import com.talreria.core.EditPasskeyActivity;

public class TabletEditPasskeyActivity extends EditPasskeyActivity
{
}
