/*
 * Simulates one puck on a rectangular table in screen pixels, slowing it over time and detecting
 * when it crosses a wall or the goal span in the bottom edge. A caller polls update, which
 * advances the position by the wall-clock time since the previous call and returns a status code.
 * For edge hits it records a damped, reflected rebound in the rebound fields, which doRebound then
 * applies. Leaving through the top, a side wall or the goal also clears onScreen, so later updates
 * report NOT_ON_SCREEN until putOnScreen or doRebound puts the ball back. getState and
 * restoreState carry position and velocity as JSON with x scaled to a fraction of screen width.
 */
package com.brivanix.kuaiya.game.airhockey;

import com.brivanix.kuaiya.game.common.DmGameCommon;
import com.brivanix.kuaiya.game.common.DmLog;
import com.brivanix.kuaiya.ui.DmVibrator;

import org.json.JSONException;
import org.json.JSONObject;

public class DmBall
{
    /**
     * When false, getX and getY return -1 and update does nothing but return NOT_ON_SCREEN.
     */
    private boolean onScreen;

    private float radius = 20;  // radius of the ball on screen, default is 20
    /**
     * Wall-clock millis of the previous update or placement; update uses the gap since then as its
     * time step.
     */
    private long lastUpdate;
    /**
     * Starts at -1 until putOnScreen, setX/setY or restoreState places the ball.
     */
    private float xPos = -1;
    private float yPos = -1;
    private float xVelocity = 0;
    private float yVelocity = 0;

    /**
     * Position after the last update that moved; an update landing on exactly the same point
     * reports STOPPED. Both start at 0.
     */
    private float lastXPos;
    private float lastYPos;

    // variables for keeping track of the result of the last update in real coordinates
    private float reboundXPos = 0;
    private float reboundYPos = 0;
    private float reboundXVelocity = 0;
    private float reboundYVelocity = 0;

    // x and y acceleration rates are in meters per second per second
    private final static float XACCELERATION = -1f;
    private final static float YACCELERATION = -1f;
    /**
     * Scales a reversed velocity component on each bounce, so the ball keeps 60 percent of that
     * speed.
     */
    private final static float reboundEnergyFactor = 0.6f;

    /**
     * These codes serve both as update results and as the entry side passed to putOnScreen;
     * CENTER, or any unlisted side, keeps the given position unchanged.
     */
    public final static int CENTER = 0;
    public final static int RIGHT = 1;
    public final static int LEFT = 2;
    public final static int UP = 3;
    public final static int DOWN = 4;
    public final static int BOTTOM = 5;
    public final static int STOPPED = 6;
    public final static int FLIPTOP = 9;

    public final static  int NOT_ON_SCREEN = -1;

    /**
     * Side walls sit at xMin and xMax, the goal span lies between bottomLeftX and bottomRightX on
     * the bottom edge at yMax, and the top edge is y 0.
     */
    private int xMax;
    private int xMin;
    private int bottomLeftX;
    private int bottomRightX;
    private int yMax;

    /**
     * Added per unit of hit normal in doBounce, so a normal component of 1 adds 100 to that
     * velocity component.
     */
    private final static int BOUNCE_SPEED = 100;
    private GameSoundManager soundManager;
    private DmVibrator vibrator;

    /**
     * Twice the display density; turns velocities and accelerations into pixel moves.
     */
    private final float pxPerM;
    private int screenWidth;
    /**
     * Reused by every getBallCenter call, so a caller holding the returned point sees it
     * overwritten on the next call.
     */
    private DmGameAirHockey.Point centerPoint = new DmGameAirHockey.Point(-1, -1);

    public DmBall( boolean onScreen, int xMin, int xMax, int bottomLeftX, int bottomRightX, int yMax, int width, int radius, float density )
    {
        this.onScreen = onScreen;
        lastUpdate = System.currentTimeMillis();
        this.radius = radius;
        pxPerM = 2.0f* density;
        this.xMax = xMax;
        this.xMin = xMin;
        this.bottomLeftX = bottomLeftX;
        this.bottomRightX = bottomRightX;
        this.yMax = yMax;
        this.screenWidth = width;
    }

    /**
     * Must be called before update reaches a wall or the goal, since those branches call both
     * objects directly.
     */
    public void setSoundManagerAndVibrator(GameSoundManager manager, DmVibrator vibrator)
    {
        this.soundManager = manager;
        this.vibrator = vibrator;
    }

    public float getRadius()
    {
        return radius;
    }

    public float getXVelocity() {
        return xVelocity;
    }

    /**
     * Unlike getX and getY, reports the stored position even off screen, truncated to whole
     * pixels.
     */
    public DmGameAirHockey.Point getBallCenter() {
        centerPoint.x = (int) xPos;
        centerPoint.y = (int) yPos;
        return centerPoint;
    }

    public float getX()
    {
        return onScreen? xPos : -1;
    }

    public float getY()
    {
        return onScreen? yPos : -1;
    }

    public void setX(float x)
    {
        xPos = x;
    }

    public void setY(float y)
    {
        yPos = y;
    }

    /**
     * Sets position and velocity, then for an entry side overrides one coordinate so the ball sits
     * just inside that edge; e.g. RIGHT with xMax 460 and radius 20 puts x at 440. Resetting
     * lastUpdate keeps the first update from counting time spent off screen.
     */
    public void putOnScreen( float xPos, float yPos, float xVelocity, float yVelocity, int whatSide )
    {
        this.xPos = xPos;
        this.yPos = yPos;
        this.xVelocity = xVelocity;
        this.yVelocity = yVelocity;
        lastUpdate = System.currentTimeMillis();
        if ( whatSide == RIGHT )
        {
            this.xPos = xMax - radius;
        }
        else if ( whatSide == LEFT )
        {
            this.xPos = xMin + radius;
        }
        else if ( whatSide == UP )
        {
            this.yPos = radius;
        }
        else if ( whatSide == DOWN )
        {
            this.yPos = yMax - radius;
        }
        // entering from the other side: mirror horizontally and reverse direction
        else if (whatSide == FLIPTOP)
        {
            this.yPos = radius;
            // Mirrors x across the table (width 480, x 100 gives 380), then clamps it inside the
            // walls by radius.
            this.xPos = screenWidth - xPos;
            if ( this.xPos < xMin + radius )
            {
                this.xPos = xMin + radius;
            }
            else if ( this.xPos > xMax - radius )
            {
                this.xPos = xMax - radius;
            }
            // Negating both reverses the incoming direction, so a ball that left moving toward y 0
            // enters moving toward yMax.
            this.xVelocity = -xVelocity;
            this.yVelocity = -yVelocity;
        }
        onScreen = true;
    }

    public boolean isOnScreen()
    {
        return onScreen;
    }

    /**
     * Checks in order: stopped, top, bottom wall or goal, left, right, otherwise CENTER; only the
     * first matching edge is reported per call.
     */
    public int update()
    {
        int status = CENTER;

        if (onScreen == false)
        {
            status = NOT_ON_SCREEN;

        }
        else
        {
            // determine if we moved, and how far
            long now = System.currentTimeMillis();
            // A long gap between calls makes a large step, so the ball can move far past an edge
            // before it is detected.
            long diff = now - lastUpdate;
            lastUpdate = now;

            // apply acceleration
            if (xVelocity > 0)
            {
                // Acceleration is negative, so each branch moves velocity toward zero and clamps
                // at zero instead of reversing; with density 2 (pxPerM 4) and a 50 ms step, 10
                // drops to 9.8.
                xVelocity += ( ( diff * XACCELERATION ) / 1000.0f ) * pxPerM;
                if (xVelocity < 0)
                {
                    xVelocity = 0;
                }
            }
            else
            {
                // For zero or negative velocity the subtraction adds magnitude back toward zero;
                // an exact 0 is nudged positive and clamped back to 0.
                xVelocity -= ( ( diff * XACCELERATION ) / 1000.0f ) * pxPerM;
                if (xVelocity > 0)
                {
                    xVelocity = 0;
                }
            }

            if (yVelocity > 0)
            {
                yVelocity += ( ( diff * YACCELERATION ) / 1000.0f ) * pxPerM;
                if (yVelocity < 0)
                {
                    yVelocity = 0;
                }
            }
            else
            {
                yVelocity -= ( ( diff * YACCELERATION ) / 1000.0f ) * pxPerM;
                if (yVelocity > 0)
                {
                    yVelocity = 0;
                }
            }

            // With velocity 9.8, a 50 ms step and pxPerM 4, x advances 9.8 * 0.05 * 4 = 1.96 px.
            xPos += ( ( xVelocity * diff ) / 1000.0f )
                    * pxPerM;
            yPos += ( ( yVelocity * diff ) / 1000.0f )
                    * pxPerM;

            // ball did not move since the last update
            if (xPos == lastXPos && yPos == lastYPos)
            {
                status = STOPPED;
            }
            else
            {
                // Only refreshed on movement, so once velocity reaches zero every later call
                // reports STOPPED.
                lastXPos = xPos;
                lastYPos = yPos;

                // Leaving through the top clears onScreen and stores a reflected rebound just
                // inside y radius, which only takes effect if doRebound is called.
                if (yPos - radius < 0)
                {
                    // bounce off top
                    reboundXPos = xPos;
                    reboundYPos = radius;
                    reboundXVelocity = xVelocity;
                    reboundYVelocity = ( yVelocity * -1 )
                            * reboundEnergyFactor;
                    onScreen = false;
                    status = UP;
                }
                else if (yPos + radius > yMax)
                {
                    // Outside the goal span counts as a wall; onScreen stays true here, unlike
                    // every other edge, and the ball keeps its overshooting position until
                    // doRebound applies the stored rebound.
                    if (xPos - radius < bottomLeftX || xPos + radius > bottomRightX)
                    {
                        // bounce off bottom
                        reboundXPos = xPos;
                        reboundYPos = yMax - radius;
                        reboundXVelocity = xVelocity;
                        reboundYVelocity = ( yVelocity * -1 )
                                * reboundEnergyFactor;
                        soundManager.playSound(GameSoundManager.GAME_TOUCH_WALL);

                        status = BOTTOM;
                    }
                    else
                    {
                        // a goal
                        soundManager.playSound(GameSoundManager.GAME_IN_GOAL);
                        vibrator.vibrateInGame(150L);
                        reboundXPos = xPos;
                        reboundYPos = yMax - radius;
                        reboundXVelocity = xVelocity;
                        reboundYVelocity = ( yVelocity * -1 )
                                * reboundEnergyFactor;
                        // A goal still stores a rebound but takes the ball off the table.
                        onScreen = false;
                        status = DOWN;
                    }
                }
                else if (xPos - radius < xMin)
                {
                    // bounce off left
                    soundManager.playSound(GameSoundManager.GAME_TOUCH_WALL);
                    // Side walls reflect only the x component, leaving y velocity as it was.
                    reboundXPos = xMin + radius;
                    reboundYPos = yPos;
                    reboundXVelocity = ( xVelocity * -1 )
                            * reboundEnergyFactor;
                    reboundYVelocity = yVelocity;
                    onScreen = false;
                    status = LEFT;
                }
                else if (xPos + radius > xMax)
                {
                    // bounce off right
                    soundManager.playSound(GameSoundManager.GAME_TOUCH_WALL);
                    reboundXPos = xMax - radius;
                    reboundYPos = yPos;
                    reboundXVelocity = ( xVelocity * -1 )
                            * reboundEnergyFactor;
                    reboundYVelocity = yVelocity;
                    onScreen = false;
                    status = RIGHT;
                }
            }
        }
        return status;
    }

    /**
     * Rebound fields keep the values from the most recent edge hit, so calling this twice
     * reapplies the same rebound.
     */
    public void doRebound()
    {
        xPos = reboundXPos;
        yPos = reboundYPos;
        xVelocity = reboundXVelocity;
        yVelocity = reboundYVelocity;
        onScreen = true;
    }

    /**
     * Dividing x by screenWidth lets a receiver with another width rescale it, while y and
     * velocities stay raw. startingSide is always FLIPTOP. On JSONException the partly filled
     * object is still returned.
     */
    public String getState() {
        JSONObject data = new JSONObject();
        try {
            data.put("event", DmGameCommon.EVENT_BALL_MESSAGE);
            data.put("xPos", xPos/screenWidth);
            data.put("yPos", yPos);
            data.put("xVelocity", xVelocity);
            data.put("yVelocity", yVelocity);
            data.put("startingSide", FLIPTOP);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    public void restoreState(JSONObject jObj){
        try{
            // optDouble gives NaN and optInt gives 0 (CENTER) for missing keys. E.g. sender width
            // 480 and x 120 send 0.25, which width 720 turns into 180 before FLIPTOP mirrors it to
            // 540.
            float xRatio = (float) jObj.optDouble("xPos");
            float x = screenWidth * xRatio;
            // With FLIPTOP this y is replaced by radius inside putOnScreen.
            float yPos =  (float) jObj.optDouble("yPos");
            float xVelocity =  (float) jObj.optDouble("xVelocity");
            float yVelocity =  (float) jObj.optDouble("yVelocity");
            int startingSide = jObj.optInt("startingSide");
            putOnScreen(x, yPos, xVelocity, yVelocity, startingSide);
        }catch (Exception ex){
            DmLog.e("Donald", "ex", ex);
        }
    }

    /**
     * Names the contact side or corner passed to doBounce.
     */
    public enum BOUNCE_TYPE
    {
        TOPLEFT , TOP, TOPRIGHT,
        LEFT    , RIGHT,
        BOTTOMLEFT, BOTTOM, BOTTOMRIGHT
    }
    /**
     * Each case reverses a velocity component only when it has the sign that case checks, damped
     * by 0.6, so a second call for the same contact leaves that sign as it is; the hit normal
     * times BOUNCE_SPEED is then added. E.g. TOP with yVelocity 50 and normal (0, -1) gives -30,
     * then -130.
     */
    public void doBounce(BOUNCE_TYPE type, float hitXNormal, float hitYNormal)
    {
        switch (type)
        {
            case TOPLEFT:
                if (xVelocity > 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                if (yVelocity > 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
            case TOP:
                if (yVelocity > 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
            case TOPRIGHT:
                if (xVelocity < 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                if (yVelocity > 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
            case LEFT:
                if (xVelocity > 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                break;
            case RIGHT:
                if (xVelocity < 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                break;
            case BOTTOMLEFT:
                if (xVelocity > 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                if (yVelocity < 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
            case BOTTOM:
                if (yVelocity < 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
            case BOTTOMRIGHT:
                if (xVelocity < 0) {
                    xVelocity = -xVelocity * reboundEnergyFactor;
                }
                if (yVelocity < 0) {
                    yVelocity = -yVelocity * reboundEnergyFactor;
                }
                break;
        }
        xVelocity += hitXNormal * BOUNCE_SPEED;
        yVelocity += hitYNormal * BOUNCE_SPEED;
    }

}
