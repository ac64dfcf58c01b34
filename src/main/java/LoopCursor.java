/**
 * Steps through a list of frame numbers, changing frame every frameDelay ticks and optionally
 * stopping after a number of loops.
 */
public final class LoopCursor
{
	
	
/* CLASS VARIABLES *********************************************************/

public int ticksLeft; // Tick countdown to the next frame.
public int currentFrame;
public int frameDelay;
public int frameListIndex;
public int loopCount;
public int loopMax;
public byte[] frameList;
	
	
/* PUBLIC METHODS **********************************************************/
	
	
/** Loads a frame list to the cursor and sets the initial frame to the first
*   in the list.
*
*   @param list Frame list to use with this cursor.
*   @param frameDelay Delay between frame changes in game ticks.
*/
public final void start(byte[] list, int frameDelay)
{
	init(list, frameDelay, 0);
}

	
/** Loads a frame list to the cursor and sets the initial frame to the first
*   in the list.
*
*   @param list Frame list to use with this cursor.
*   @param frameDelay Delay between frame changes in game ticks.
*   @param loopMax Maximum number of loop iterations, 0 or less for infinite.
*/
public final void init(byte[] list, int frameDelay, int loopMax)
{
	this.frameList = list;
	this.frameDelay = frameDelay;
	this.loopMax = loopMax;
	this.frameListIndex = 0;
	// The list must be non-null and non-empty, because its first entry is read immediately.
	this.currentFrame = frameList[frameListIndex];
	this.ticksLeft = frameDelay;
	this.loopCount = 0;
}


/** Advances time in the cursor. */
public final void advance()
{
	// Wait.
	if (ticksLeft > 0)
	{
		ticksLeft--;
	}
	
	if (frameList != null)
	{
		if (ticksLeft <= 0)
		{
			// Transition state.
			frameListIndex++;
			if (frameListIndex == frameList.length)
			{
				++loopCount;
				if (loopCount < loopMax || loopMax <= 0)
				{
					frameListIndex = 0;
				}
				else
				{
					// Freeze the animation to the end.
					--frameListIndex;
					// Once finished, every later call re-enters this branch and stays on the last
					// frame. A 3-frame list with loopMax 2 stops at index 2 after two passes.
					loopCount = loopMax;
				}
			}
			// After a countdown ends at 0 this resets it to frameDelay. A delay of 0 or less
			// switches frame on every call.
			ticksLeft += frameDelay;
			currentFrame = frameList[frameListIndex];
		}
	}
}
	
}
