/** Marks a screen that the game loop draws. */
public interface Drawable {
}
