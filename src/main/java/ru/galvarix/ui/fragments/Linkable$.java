/*
 * Links two Linkable objects to each other by calling link on both sides.
 */
package ru.galvarix.ui.fragments;

public class Linkable$
{
    public static void link(Linkable linkable0, Linkable linkable1)
    {
        linkable0.link(linkable1);
        linkable1.link(linkable0);
    }
}
