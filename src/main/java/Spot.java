/**
 * Holds a coloured circle with square bounds computed once from its centre and radius, plus a
 * visibility flag.
 */
public class Spot {

    private int x;
    private int y;
    private int radius;
    private int color;
    private int[] bounds;
    private boolean visible;


    public Spot(int x, int y, int radius, int color, boolean visible){
        this.x = x;
        this.y = y;
        this.radius = radius*100/100;
        this.color = color;
        this.visible = visible;

        bounds = new int[]{x - radius, y - radius, radius*2, radius*2};
    }

    /**
     * Scales each channel by percent/256, clamped to 255, so 128 halves it: red 200 becomes 100.
     * The top byte is dropped.
     */
    public void shade(int percent){
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        color = (Math.min((r * percent) >> 8, 0xFF) << 16) | (Math.min((g * percent) >> 8, 0xFF) << 8) | Math.min((b * percent) >> 8, 0xFF);
    }

    public int[] getBounds(){
        return bounds;
    }

    public int getColor(){
        return color;
    }

    public boolean isVisible(){
        return visible;
    }
}
