package com.fennolio.shariks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/**
 * Main game class.
 * 
 */
public class Game implements Runnable {
    /** Game title. */
    public static final String TITLE = "Shariks";
    /** Game version. */
    public static final String VERSION = "0.3.0";
    
    /** Default width, if not set explicitly. */
    private static final int DEFAULT_WIDTH = 780;
    /** Default height, if not set explicitly. */
    private static final int DEFAULT_HEIGHT = 546;
    
    /** Game RNG. */
    static final Random random = new Random();
    
    /** Main component (e.g. the {@link Frame}). */
    final Component component;
    /** Game skin. */
    final Skin skin;
    /** Game renderer. */
    final Renderer renderer;
    /** Buffer strategy for the main component. */
    final BufferStrategy bufferStrategy;
    /** Game field. */
    final Field field;
    
    private int xOffset = 0;
    private int yOffset = 0;
    private int width = 0;
    private int height = 0;
    
    /** One second interval in nanoseconds. */
    private final static long ONE_SECOND = 1000000000;
    /** Normal repaint interval for animation. */
    private final static long REPAINT_INTERVAL = ONE_SECOND / 60;
    /** Lazy repaint interval (for loading or menu). */
    private final static long LAZY_REPAINT_INTERVAL = ONE_SECOND / 2;
    
    /** Render thread. */
    private final Thread renderThread = new Thread(this);
    /** Suspended flag. */
    private volatile boolean suspended = false;
    /** Lazy flag. */
    private volatile boolean lazy = true;
    /** Update flag. */
    private volatile boolean update = false;
    
    /**
     * Creates the instance of the game.
     * @param  main  main component (e.g. a {@link Frame})
     * @param  bs    buffer strategy for main component
     */
    public Game(Component main, BufferStrategy bs) {
        this.component = main;
        this.bufferStrategy = bs;
        
        // Skin must be assigned before Renderer is built, because the Renderer constructor reads
        // game.skin.
        this.skin = new Skin(this);
        this.renderer = new Renderer(this);
        this.field = new Field(this);
        
        component.addKeyListener(field);
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateGeometry();
            }
        });
        
        // Called last, because it reads field.getScale() and field is assigned only just above.
        updateGeometry();
    }
    
    /**
     * Updates game field geometry.
     */
    private void updateGeometry() {
        if (component instanceof Container) {
            Insets insets = ((Container) component).getInsets();
            xOffset = insets.left;
            yOffset = insets.top;
            width = component.getWidth() - insets.left - insets.right;
            height = component.getHeight() - insets.top - insets.bottom;
        } else {
            xOffset = yOffset = 0;
            width = component.getWidth();
            height = component.getHeight();
        }
        float scale = field.getScale(); 
        // Centres the scaled field in the usable area. For example, width 780 and a scaled field
        // width of 700 add 40 to xOffset. The float result is truncated to int by the compound
        // assignment.
        xOffset += (width - field.width * scale) / 2f;
        yOffset += (height - field.height * scale) / 2f;
        update();
    }
    
    /**
     * Loads the game skin in background.
     * @param  resourceStream  the stream to load the skin from
     */
    public void startLoad(final InputStream resourceStream) {
        setStatus("Shariks " + VERSION + "\nLoading...");
        // Loads on its own thread, so the render thread can keep showing the progress messages.
        // The menu is shown even after a failed load, once the error has been on screen for a while.
        new Thread() {
            @Override
            public void run() {
                try {
                    skin.load(resourceStream);
                } catch (Exception e) {
                    setStatus("Error loading skin:\n" + e);
                    LockSupport.parkNanos(3 * ONE_SECOND);
                }
                renderer.setMessage(Game.TITLE + " " + Game.VERSION + "\nby Sample Author");
                displayMenu();
            }
        }.start();
    }
    
    /**
     * Starts the render thread.
     * @param  suspended  start in the suspended mode
     */
    public void start(boolean suspended) {
        this.suspended = suspended;
        // A Thread can only be started once, so a second call throws IllegalThreadStateException.
        renderThread.start();
    }
    
	/**
	 * Stops the render thread.
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException {
		// Interrupting makes a pending park return at once, so the loop sees the interrupt and
		// returns. join then waits for it, which blocks the caller (the event thread, when closing
		// the window) until the last frame is done.
		renderThread.interrupt();
		renderThread.join();
	}
	
    /**
     * Suspends the frame repaint thread.
     */
    public void suspend() {
        suspended = true;
        LockSupport.unpark(renderThread);
    }
    
    /**
     * Resumes the frame repaint thread.
     */
    public void resume() {
        suspended = false;
        LockSupport.unpark(renderThread);
    }
    
    /**
     * Sets lazy render mode.
     * In lazy mode frames are repainted at a slower rate, unless an update is requested
     * with {@link #update()}.
     * @param   lazy  lazy mode (true/false)
     */
    public void setLazyRenderMode(boolean lazy) {
        this.lazy = lazy;
        LockSupport.unpark(renderThread);
    }
    
    /**
     * Requests an immediate frame repaint in lazy mode.
     * Can be called by any thread.
     */
    public void update() {
        // In normal mode the loop already repaints at about 60 fps, so a request is only recorded
        // in lazy mode.
        if (!lazy) return;
        update = true;
        LockSupport.unpark(renderThread);
    }
    
    /**
     * Runnable implementation.
     */
    @Override
    public void run() {
        // The first frame is drawn with a zero interval, so the field does not advance before
        // anything has been shown.
        long interval = 0;
        long frameTime = System.nanoTime();
        
        do {
            Graphics2D g = (Graphics2D) bufferStrategy.getDrawGraphics();
            g.translate(xOffset, yOffset);
            g.addRenderingHints( new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON) );
            if (field != null) field.update(interval);
            interval = 0;
            renderer.render(g);
            g.dispose();
            // A restored or lost buffer is redrawn straight away, without waiting for the next
            // frame time, and with a zero interval, so the field does not advance twice.
            if (bufferStrategy.contentsRestored()) continue;
            bufferStrategy.show();
            if (bufferStrategy.contentsLost()) continue;
            
            // Waits until the next frame is due, unless a suspend or an update request ends the
            // wait early. parkNanos may return early (unpark or spurious wake-up), so the
            // remaining time is recomputed on each pass.
            while (true) {
                if (suspended || update) break;
                
                long repaintInterval = lazy ? LAZY_REPAINT_INTERVAL : REPAINT_INTERVAL; 
                long sleep = (frameTime + repaintInterval) - System.nanoTime();
                if (sleep > 0) LockSupport.parkNanos(sleep);
                if (Thread.interrupted()) return;
                if (sleep > 0) continue;
                break;
            }
            
            // While suspended the thread parks with no timeout. resume(), suspend() or stop() wake
            // it.
            while (true) {
                if (suspended) {
                    LockSupport.park();
                    if (Thread.interrupted()) return;
                    // Restarts the frame clock after a pause, so the next interval does not
                    // include the time spent suspended.
                    frameTime = System.nanoTime();
                    continue;
                }
                
                update = false;
                // Time since the previous frame. It is passed to field.update on the next pass.
                // For example, a frame due after 16666666 ns but reached after 17000000 ns gives
                // interval 17000000.
                interval = System.nanoTime() - frameTime;
                frameTime += interval;
                break;
            }
        } while (true);
    }
    
    /**
     * Displays main game menu.
     */
    public void displayMenu() {
        final String[] items = { "Single Player", "Two Players", "Three Players", "Four Players" };
        class MenuKeyListener extends KeyAdapter {
            private int selected = 0;
            
            MenuKeyListener() {
                repaintMenu();
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                    selected--;
                    break;
                case KeyEvent.VK_DOWN:
                    selected++;
                    break;
                case KeyEvent.VK_ENTER:
                    // The menu listener removes itself before the game starts, so arrow keys and
                    // Enter no longer move the menu.
                    component.removeKeyListener(this);
                    setStatus(null);
                    switch (selected) {
                    case 0: field.start( new Player[] { new Keyboarder(field, Color.GREEN, "Green player", Keyboarder.KEYS_1) }); break;
                    case 1: field.start( new Player[] { new Keyboarder(field, Color.GREEN, "Green player", Keyboarder.KEYS_1),
                                                        new Keyboarder(field, Color.BLUE, "Blue player", Keyboarder.KEYS_4)}); break;
                    case 2: field.start( new Player[] { new Keyboarder(field, Color.GREEN, "Green player", Keyboarder.KEYS_1),
                                                        new Keyboarder(field, Color.BLUE, "Blue player", Keyboarder.KEYS_2),
                                                        new Keyboarder(field, Color.RED, "Red player", Keyboarder.KEYS_4)}); break;
                    case 3: field.start( new Player[] { new Keyboarder(field, Color.GREEN, "Green player", Keyboarder.KEYS_1),
                                                        new Keyboarder(field, Color.BLUE, "Blue player", Keyboarder.KEYS_2),
                                                        new Keyboarder(field, Color.RED, "Red player", Keyboarder.KEYS_3),
                                                        new Keyboarder(field, Color.BLACK, "Black player", Keyboarder.KEYS_4)}); break;
                    }
                    return;
                case  KeyEvent.VK_ESCAPE:
                    // leave the menu and resume a paused game
                    if (field != null && field.getGameState() == Field.PAUSED) {
                        component.removeKeyListener(this);
                        setStatus(null);
                        field.changeGameState(Field.RUNNING);
                    }
                    // Escape in any other game state leaves the menu listener registered.
                    return;
                default:
                    return;
                }
                // Selection wraps around at both ends of the list.
                if (selected < 0) selected = items.length - 1;
                if (selected >= items.length) selected = 0;
                repaintMenu();
            }
            
            private void repaintMenu() {
                // The lone space after the last newline gives a blank line before the items.
                // StringTokenizer drops empty lines, so "\n\n" would not.
                StringBuilder sb = new StringBuilder(TITLE + " " + VERSION + "            \n            www.shariks.example\n ");
                for (int i = 0; i < items.length; i++) {
                    sb.append('\n');
                    if (i == selected) sb.append("> ");
                    sb.append(items[i]);
                    if (i == selected) sb.append(" <");
                }
                setStatus(sb.toString());
            }
        }
        component.addKeyListener(new MenuKeyListener());
    }
    
    /**
     * Runs the game as standalone application.
     */
    private static void runStandalone() {
        final Frame frame = new Frame(TITLE + " " + VERSION);
        frame.setIgnoreRepaint(true);
        frame.setBackground(Color.BLACK);
        frame.setLayout(null);
        frame.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        // The first pack makes the frame displayable, so its insets are known. The second pack
        // grows it so that the inner area is DEFAULT_WIDTH by DEFAULT_HEIGHT.
        frame.pack();
        
        Insets insets = frame.getInsets();
        frame.setPreferredSize(new Dimension(
                DEFAULT_WIDTH + insets.left + insets.right,
                DEFAULT_HEIGHT + insets.top + insets.bottom));
        frame.pack();
        // Buffer creation requires a displayable frame, so it must come after pack.
        frame.createBufferStrategy(2);
        BufferStrategy bufferStrategy = frame.getBufferStrategy();
        final Game game = new Game(frame, bufferStrategy);
        
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (game.field != null) {
                    game.field.changeGameState(Field.STOPPED);
                }
                try {
                    game.stop();
                } catch (InterruptedException ex) {
                    System.err.println(ex);
                }
                frame.dispose();
            }
        });
        
        frame.setVisible(true);
        // The render thread is started before loading, so the loading status gets painted.
        game.start(false);
        try {
            game.startLoad(new FileInputStream("skins/default.bin"));
        } catch (Exception e) {
            game.setStatus("Error loading skin: " + e);
        }
    }
    
	/**
	 * Runs the game as an stand-alone application.
	 * 
	 */
    public static void main(String[] args) {
        // Builds the frame on the AWT event thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                runStandalone();
            }
        });
    }
    
    /**
     * Utility method for setting a string message in renderer.
     * @param  text  message text or <code>null</code> to clear
     */
    void setStatus(String text) {
        // Renderer is null only while the constructor has not yet assigned it. Until then,
        // messages go to stderr.
        if (renderer != null) {
            renderer.setMessage(text);
        } else if (text != null) {
            System.err.println(text);
        }
    }

	/**
	 * Size of the usable area inside the insets, not of the scaled field.
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
