/*
 * Holds a publication video's source, title, playback flags and frame size as plain fields. clone
 * gives each copy its own FrameVO, so a copy can be resized without touching the original. The
 * nested VideoVOParcelable carries a VideoVO across an intent. It writes seven fields and the
 * frame's width and height in a fixed order, and CREATOR reads them back in that same order into a
 * fresh VideoVO. VideoVOTest checks both the parcel round trip and the deep clone.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;

/**
 * A video of a publication: its source, title, frame and playback flags.
 */
public class VideoVO implements Cloneable
{
    public String src;
    public String title;
    public boolean autoplay;
    public boolean loop;
    public boolean interactive;
    public boolean icon;
    public boolean onStage;
    /**
     * Every VideoVO starts with its own frame whose width and height are zero, so getFrameVO never
     * returns null for a freshly built object.
     */
    protected FrameVO frameVO = new FrameVO( );

    public FrameVO getFrameVO( )
    { return frameVO; }

    /**
     * A deep copy: the clone gets its own FrameVO.
     */
    @Override
    public VideoVO clone( )
    {
        try
        {
            // super.clone copies every field as it stands, so at this point the copy still points
            // at this object's frame.
            VideoVO videoVO = ( VideoVO )super.clone( );
            // Gives the copy a separate frame; without this, setting the clone's width to 1080
            // would also change the original's.
            videoVO.frameVO = frameVO.clone( );
            return videoVO;
        }
        catch( CloneNotSupportedException e )
        { throw new AssertionError( e ); }
    }

    /**
     * Carries a VideoVO through an intent, writing every field of the VO and its frame.
     */
    public static class VideoVOParcelable implements Parcelable
    {
        /**
         * Reads must follow writeToParcel's order exactly, because Parcel values carry no names.
         * Swapping two lines on one side only would shift every later value.
         */
        public static final Creator<VideoVOParcelable> CREATOR = new Creator<VideoVOParcelable>( )
        {
            @Override
            public VideoVOParcelable createFromParcel( Parcel in )
            {
                VideoVO videoVO = new VideoVO( );
                videoVO.src = in.readString( );
                videoVO.title = in.readString( );
                // Booleans travel as ints: writeToParcel writes 1 or 0, and any non-zero value
                // reads back as true.
                videoVO.autoplay = in.readInt( ) != 0;
                videoVO.loop = in.readInt( ) != 0;
                videoVO.interactive = in.readInt( ) != 0;
                videoVO.icon = in.readInt( ) != 0;
                videoVO.onStage = in.readInt( ) != 0;
                // Writes into the frame the new VideoVO already owns, so no FrameVO is created
                // here.
                videoVO.frameVO.width = in.readInt( );
                videoVO.frameVO.height = in.readInt( );
                return new VideoVOParcelable( videoVO );
            }

            @Override
            public VideoVOParcelable[] newArray( int size )
            { return new VideoVOParcelable[ size ]; }
        };

        /**
         * Holds the VideoVO it was given, not a copy, so writeToParcel writes the field values
         * current at the moment of writing.
         */
        private final VideoVO data;

        public VideoVOParcelable( VideoVO data )
        { this.data = data; }

        public VideoVO getData( )
        { return data; }

        /**
         * Zero because nothing written holds a file descriptor.
         */
        @Override
        public int describeContents( )
        { return 0; }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeString( data.src );
            dest.writeString( data.title );
            dest.writeInt( data.autoplay ? 1 : 0 );
            dest.writeInt( data.loop ? 1 : 0 );
            dest.writeInt( data.interactive ? 1 : 0 );
            dest.writeInt( data.icon ? 1 : 0 );
            dest.writeInt( data.onStage ? 1 : 0 );
            dest.writeInt( data.frameVO.width );
            dest.writeInt( data.frameVO.height );
        }
    }
}
