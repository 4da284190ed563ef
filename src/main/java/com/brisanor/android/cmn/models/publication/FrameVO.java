package com.brisanor.android.cmn.models.publication;

/**
 * Size of the frame that shows a publication element, in pixels.
 */
public class FrameVO implements Cloneable
{
    public int width;
    public int height;

    @Override
    public FrameVO clone( )
    {
        try
        { return ( FrameVO )super.clone( ); }
        catch( CloneNotSupportedException e )
        { throw new AssertionError( e ); }
    }
}
