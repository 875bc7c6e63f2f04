// Stand-in for MMAPI's Player (JSR-135), with the members TallaVex calls; PatternPlayer is the one kind.
package javax.microedition.media;

/** A media player: realized, then started and stopped; its controls are found by name. */
public interface Player {

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    long setMediaTime(long now) throws MediaException;

    Control getControl(String controlType);
}
