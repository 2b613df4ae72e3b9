/*
 * Runs a grid puzzle game drawn through a javax.microedition.lcdui Graphics. The player moves a
 * piece along a shortest free path; runs of at least minMatch same-colored pieces in rows, columns
 * or either diagonal are cleared for points; new pieces arrive after moves that clear nothing; the
 * game ends when no cell is empty. render is the per-frame entry point: it advances tick, enters
 * any state queued by queueState on an earlier call, then draws and runs the logic of the current
 * state. onKey and onPointer act only in the play and game-over states. Selecting an empty cell
 * runs findPath, whose numbered pathMap then drives animateMove.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Set by the constructor to the most recently created screen.
     */
    public static GameScreen instance;
    public final int halfCircle   = 128;
    public final int quarterCircle  = 64;
    /**
     * Fixed-point factor applied with mulShift to each value computed in initSinTable, so it sets
     * the amplitude of the whole table.
     */
    public final int sinScale       = 155;
    /**
     * Holds 320 entries: it rises from 0 at index 0 to its peak at quarterCircle, falls back to 0
     * at halfCircle and is negated over 128..255. Indices 256..319 repeat 0..63, but sinLookup
     * masks its index to 0..255.
     */
    public static short[]    sinTable = new short[320];
    private static Random random;
    /**
     * State numbers: 1 loads assets, 2 is play, 3 is game over, 4 and 6 show READY/GO, 5 animates
     * a moving piece, 7 waits for new pieces and then clears matches; any other value only paints
     * the screen black.
     */
    private int             state      = 0;
    private int             nextState      = 0;
    /**
     * A nonzero value means nextState is waiting to be entered at the start of the next render;
     * queueState sets it to 1 + delay.
     */
    private int             pendingFlags    = 0;
    /**
     * The tick at which the current state was entered; drawReadyGo and drawGameOver time their
     * animations from it.
     */
    private int             stateStart = 0;
    /**
     * Advances by 256 per second of frame time, and is static, so it is shared by every instance.
     */
    static int              tick;
    public boolean          finished;
    /**
     * The tick of the last piece selection; drawBoard shows a fixed frame for 60 ticks after it.
     */
    int                     selectTime;
    /**
     * The tick of the last score popup; when the score has no room below the board, drawScore
     * shows it for 240 ticks after this.
     */
    int                     popupTime;
    public static Sprites.Sprite[] ballSprites;
    Sprites.Sprite         cursorSprite;
    BitmapFont              scoreFont;
    LargeFont               titleFont;
    public int              ballWidth    = 0;
    public int              ballHeight   = 0;
    public int                  cellWidth    = 0;
    public int                  cellHeight   = 0;
    /**
     * The fields from here to colorCount are static defaults that setDifficulty overwrites.
     * columns always equals rows, so cells come out square.
     */
    public static int            columns      = 8;
    public static int            rows         = 8;
    private static int           newPieceCount   = 3;
    private static int          minMatch          = 3;
    private static int         colorCount   = 4;
    /**
     * Indexed [col][row]. -1 marks an empty cell, 0..colorCount-1 a piece color, and 10 a cell
     * briefly reserved inside placeRandomPieces.
     */
    public static int[][]             board;
    Popup[]                 popups;
    Explosion[]             sparks;
    Mover[]                 movers;
    /**
     * True while any mover is active. drawMovers recomputes it every frame, and state 7 waits for
     * it to turn false.
     */
    boolean                 moving;
    /**
     * -1 hides the cursor after a pointer selection; the next key press brings it back at column
     * 0.
     */
    int                     cursorCol;
    int                     cursorRow;
    /**
     * -1 means no piece is selected; otherwise selectedCol and selectedRow hold the cell of the
     * piece that findPath starts from.
     */
    int                     selectedCol;
    int                     selectedRow;
    /**
     * moveCol, moveRow and movePiece hold the lifted piece during state 5; moveSteps counts the
     * pixels it has moved toward the next cell.
     */
    int                     moveCol;
    int                     moveRow;
    int                     movePiece;
    int                     moveSteps;
    private Object             bonusMusic;
    private Object            gameOverMusic;

    //
    // Result
    //
    public boolean          exitRequested;
    public int                 score        = 0;
    public int                 chain        = 0;
    public int            bonusCount   = 0;


    //
    // State
    //
    public int          difficulty;


    /**
     * The mode argument is not read. The sine table and random generator must be ready before any
     * render. Queuing state 1 makes the first render load assets and build the board.
     */
    public GameScreen(int mode) {
        initSinTable();
        random = new Random(System.currentTimeMillis());
		instance = this;
        queueState(1, 0);
    }
	/**
	 * The return value is -1 once finished is set by a game-over select or tap, and 0 otherwise.
	 */
	public final int render(Graphics g, int ms, int bot) {
        // Capping a long frame at 128 ms keeps a stall from jumping animations and moves far
        // ahead.
        if (ms > 128) {
            ms = 128;
        }
        // Converts milliseconds to ticks at 256 per second; for example 40 ms gives 40*256/1000 =
        // 10 ticks, and the cap limits one frame to 32 ticks.
        tick += ms * 256 / 1000;
		// Runs before the switch, so a state queued during one frame is drawn from the following
		// frame on.
		enterPendingState();
        switch (state) {
        case 1:
            g.setColor(0x3169a7);
            g.fillRect(0, 0, Display.width, Display.height);
            // Six ball sprites load from names with '#' replaced by 'a' through 'f'. Sizes are
            // taken from the first one, so every ball is laid out as if it had that size.
            ballSprites = new Sprites.Sprite[6];
            for (int i = 0; i < 6; ++i) {
                final String name = "/ball#.bin".replace('#', (char) ('a' + i));
                ballSprites[i] = Sprites.Sprite.load(name, 0, null, null);
            }
            ballWidth = ballSprites[0].width;
            ballHeight = ballSprites[0].height;
            cursorSprite = Sprites.Sprite.load("/cursor.bin", 0, null, null);
            scoreFont = new BitmapFont("/letter.bin", 0x20);
            titleFont = new LargeFont("/arialblack.bin", 0x80);
            scoreFont.spacing = Display.width / 200;
            // The resource holds 256 four-byte colors, read by readInt at offsets 0, 4, 8 and so
            // on.
            copperColors = new int[256];
            final byte[] b = Display.loadResource("/copperbar.bin");
            for (int i = 0; i < 256; ++i) {
                copperColors[i] = readInt(b, i * 4);
            }
            Background.palette = copperColors;
            Background.offset  = 0x00;
            // initBoard sizes cells from columns and rows, so the difficulty must already be set
            // at this point; state 4 then shows the READY/GO intro before play.
            initBoard();
            queueState(4, 0);
            break;

        case 2:                 // playing
            drawBackground(g);
            drawBoard(g);
            drawSparks(g);
            drawMovers(g);
            drawScore(g);
            drawPopups(g);
            drawCursor(g);
            // Runs after the frame is drawn, so the full board is shown once before game over is
            // queued.
            checkFilled();
            break;

        case 3:                 // game over
            drawBackground(g);
            drawBoard(g);
            drawSparks(g);
            drawMovers(g);
            drawPopups(g);
            drawScore(g);
            Background.offset = tick >> 3;
            Background.palette = copperColors;
            drawGameOver(g);
            break;

        case 4: // ready, go
        case 6:
            drawBackground(g);
            drawBoard(g);
            drawMovers(g);
            drawScore(g);
            Background.palette = copperColors;
            Background.offset = tick >> 3;
            drawReadyGo(g);
            break;

        case 5: // moving a piece along its path
            drawBackground(g);
            drawBoard(g);
            drawSparks(g);
            drawMovers(g);
            drawScore(g);
            drawPopups(g);
            animateMove(g);
            break;

        case 7: // remove & add
            drawBackground(g);
            drawBoard(g);
            drawSparks(g);
            drawMovers(g);
            drawScore(g);
            drawPopups(g);
            drawCursor(g);
            // drawMovers ran earlier in this frame, so moving reflects whether any arriving piece
            // is still animating.
            if (state == 7 && !moving) {
                removeMatches();
                if (countEmpty() == columns * rows) {
                    // board empty: drop new pieces and stay in this state
                    placeRandomPieces();
                }
                else {
                    queueState(2, 0);
                }
            }
            break;

        default:
            g.setColor(0x000000);
            g.fillRect(0, 0, Display.width, Display.height);
            break;
        }
		return finished ? -1 : 0;
    }
    /**
     * Builds the int little-endian: the byte at offset ends up least significant. For example,
     * bytes 11 22 33 44 give 0x44332211.
     */
    private int readInt(final byte[] b, final int offset) {
        int rgb = 0;
        for (int i = 0; i < 4; ++i) {
            rgb = (rgb << 8) + (b[offset + (3 - i)] & 0xff);
        }
        return rgb;
    }

    /**
     * A later call before the next render overwrites nextState, so only the last queued state is
     * entered.
     */
    private void queueState(int next, int delay) {
        pendingFlags = 1 + delay;
        this.nextState = next;
    }

    /**
     * With the flags from queueState(x, 0), bits 2 and 4 are clear, so the entry actions below run
     * for the new state.
     */
    private void enterPendingState() {
        if (pendingFlags == 0) {
            return;
        }
        if ((pendingFlags & 2) == 0) {
            switch (state) {
                default:
                break;
            }
        }
        state = nextState;
        nextState = 0;
        // Recording the entry tick here is what makes elapsed-time checks in the draw methods
        // start at 0.
        stateStart = tick;
        if ((pendingFlags & 4) == 0) {
            pendingFlags = 0;
            switch (state) {
            case 1:
                bonusMusic = Platform.getInstance().loadSound("/bonus");
                gameOverMusic = Platform.getInstance().loadSound("/gameover");
                break;

            case 3: // game over
                Platform.getInstance().stop();
                // Stopping first means the game-over sound replaces any bonus sound still playing.
                Platform.getInstance().play(gameOverMusic, 1);
                break;
            case 5: // start moving
                // Resetting moveTick makes animateMove count elapsed ticks from entry, not from an
                // earlier move.
                moveSteps = 0;
                moveTick = tick;
                break;
            default:
                break;
            }
        }
        pendingFlags = 0;
    }

    public final void onMessage(int source, String message) {
    }
	/**
	 * Writes static fields that initBoard reads when sizing cells and the board array in state 1.
	 * A change after that leaves columns and rows disagreeing with the existing board. Other
	 * values keep the previous settings.
	 */
	public final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        switch (difficulty) {
        case 0: // easy
            columns = 4;
            rows = 4;
            newPieceCount = 3;
            minMatch = 3;
            colorCount = 4;
            break;

        case 1: // normal
            columns = 6;
            rows = 6;
            newPieceCount = 3;
            minMatch = 4;
            colorCount = 5;
            break;

        case 2: // hard
            columns = 6;
            rows = 6;
            newPieceCount = 3;
            minMatch = 4;
            colorCount = 6;
            break;

        default:
            break;
        }
	}
	public final void onText(String text) {
	}
	/**
	 * The score sits under the board when it fits. Otherwise it goes to the half of the screen
	 * opposite selectedRow, or the last value it held, so it does not cover the selected piece.
	 */
	private void drawScore(Graphics g) {
        final int y = Display.height / 32 + cellHeight * rows;
        final int cx = Display.width / 2;
        if (y + scoreFont.getHeight() > Display.height) { // no space under cells
            int yy;
            if (selectedRow >= rows / 2) { // selection in lower half: draw at top
                yy = Display.height / 64;
            }
            else {
                yy = Display.height - Display.height / 64 - scoreFont.getHeight();
            }
            // 240 ticks is just under a second at 256 ticks per second.
            if (tick - popupTime > 240) { // only shown shortly after a popup
                return;
            }
            scoreFont.drawString(g, "SCORE:" + score, cx, yy, 2);
            return;
        }
        scoreFont.drawString(g, "SCORE:" + score, cx, y, 2);
    }
    /**
     * The cursor sprite is centered in its cell using the same origin as drawBoard.
     */
    private void drawCursor(Graphics g) {
        if (cursorCol == -1) {
            return;
        }
        // position same as drawBoard
        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;
        final int x = x0 + ((cellWidth - cursorSprite.width) / 2);
        final int y = y0 + ((cellHeight - cursorSprite.height) / 2);
        // Switches between frames 0 and 1 every 64 ticks, a quarter second.
        final int frame = (tick >> 6) & 0x01;
        cursorSprite.draw(g, frame, cursorCol * cellWidth + x, cursorRow * cellHeight + y);
    }
    /**
     * Sets up a fresh round: empty board, zero score, cursor at the top-left, and the first pieces
     * started through placeRandomPieces.
     */
    private void initBoard() {
        selectedCol = -1;
        int size;
        // Cells are sized from the shorter screen side. For example, a 240x320 screen with 6
        // columns gives 40-pixel cells.
        if (Display.width < Display.height) {
            size = Display.width;
        }
        else {
            size = Display.height;
        }
        cellWidth = size / columns;
        cellHeight = size / rows;
        cursorRow = 0;
        cursorCol = 0;
        
        // Each effect has a fixed pool of 16 slots; state 0 marks a free slot.
        popups = new Popup[16];
        for (int i = 0; i < 16; ++i) {
            popups[i] = new Popup();
            popups[i].state = 0;
        }
        sparks = new Explosion[16];
        for (int i = 0; i < 16; ++i) {
            sparks[i] = new Explosion();
            sparks[i].state = 0;
        }
        movers = new Mover[16];
        for (int i = 0; i < 16; ++i) {
            movers[i] = new Mover();
            movers[i].state = 0;
        }
        board = new int[columns][rows];
        for (int row = rows - 1; row >= 0; --row) {
            for (int col = 0; col < columns; ++col) {
                board[col][row] = -1; // nothing here
            }
        }
        score = 0;
        chain = 0;
        placeRandomPieces();
        queueState(7, 0);
	}
	private void drawBackground(Graphics g) {
        int color = 0x000000;
        switch (difficulty) {
        case 0: // easy
            color = 0x4197cb;
            break;

        case 1: // normal
            color = 0x8aa13a;
            break;

        case 2: // hard
            color = 0x4fb4a7;
            break;

        default:
            break;
        }
        g.setColor(color);
        g.fillRect(0, 0, Display.width, Display.height);
	}
	private void drawBoard(Graphics g) {
        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;

        int cellColor1 = 0x404040;
        int cellColor2 = 0x606060;
        int edgeTopLeft = 0x606060;
        int edgeBottomRight = 0x404040;
        switch (difficulty) {
        case 0: // easy
            cellColor1 = 0x067249;
            cellColor2 = 0x0d9f67;
            edgeTopLeft = 0x13699c;
            edgeBottomRight = 0xb1d9f1;
            break;

        case 1: // normal
            cellColor1 = 0x176693;
            cellColor2 = 0x2591cf;
            edgeTopLeft = 0x65703f;
            edgeBottomRight = 0xd7dcc6;
            break;

        case 2: // hard
            cellColor1 = 0xce5dd9;
            cellColor2 = 0x9136bc;
            edgeTopLeft = 0x3f7068;
            edgeBottomRight = 0xc6dcd8;
            break;

        default:
            break;
        }

        // color toggles before each cell and again at each row end. With 4 columns, row 0 starts
        // with cellColor2 and ends on cellColor1, the extra toggle makes row 1 start with
        // cellColor1, and so on.
        int color = cellColor1;
        // checkerboard cells
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                final int x = x0 + column * cellWidth;
                final int y = y0 + row * cellHeight;

                if (color == cellColor2) {
                    color =cellColor1;
                    g.setColor(cellColor1);
                }
                else {
                    color = cellColor2;
                    g.setColor(cellColor2);
                }
                g.fillRect(x, y, cellWidth, cellHeight);

            }
            if (color == cellColor2) {
                color = cellColor1;
            }
            else {
                color = cellColor2;
            }
        }

        // Draws a bevel about Display.width/80 pixels thick, with edgeTopLeft on the top and left
        // edges and edgeBottomRight on the bottom and right.
        for (int i = 0; i < Display.width / 80; ++i) {
            g.setColor(edgeTopLeft);
            g.drawLine(x0 + i, y0 + i, x0 + cellWidth * columns - i, y0 + i);
            g.drawLine(x0 + i, y0 + i, x0 + i, y0 + cellHeight * rows - i);

            g.setColor(edgeBottomRight);
            g.drawLine(x0 + i, y0 + cellHeight * rows - i,
                x0 + cellWidth* columns - i, y0 + cellHeight * rows - i);
            g.drawLine(x0 + cellWidth * columns - i, y0 + i, 
                x0 + cellWidth * columns - i, y0 + cellHeight * rows - i);
        }


        // pieces
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                final int x = x0 + column * cellWidth;
                final int y = y0 + row * cellHeight;
                final int cell = board[column][row];

                // Only values 0..6 are drawn, so empty (-1) and reserved (10) cells show bare.
                if (cell >= 0 && cell <= 6) {
                    int ix = x + (cellWidth - ballWidth) / 2;
                    int iy = y + (cellHeight - ballHeight) / 2;
                    if (column == selectedCol && row == selectedRow) {
                        int frame;
                        // For the first 60 ticks after selection frame 0x0e is shown; after that
                        // the sprite cycles frames 0..10, one every 8 ticks.
                        if (tick - selectTime < 60) {
                            frame = 0x0e;
                        }
                        else {
                            frame = (tick >> 3) % 11;
                        }
                        ballSprites[cell].draw(g, frame, ix, iy);
                    }
                    else {
                        ballSprites[cell].draw(g, 0, ix, iy);
                    }
                }

            }
        }
	}

    /**
     * Starts up to newPieceCount movers on distinct random empty cells. The color goes only to the
     * mover; each chosen cell is marked 10 while this loop runs so it cannot be picked twice.
     */
    private void placeRandomPieces() {
        for (int i = 0; i < newPieceCount; ++i) {
            // Reserved cells no longer count as empty, so this stops the search loop from spinning
            // once all cells are taken. For example, with 2 free cells and 3 new pieces, the third
            // pass breaks here.
            if (countEmpty() == 0) {
                break;
            }
            while (true) {
                // randomInt is never negative, so the remainder is always a valid index.
                final int col = randomInt() % columns;
                final int row = randomInt() % rows;
                if (board[col][row] != -1) {
                    continue;
                }
                final int color = randomInt() % colorCount;
                addMover(col, row, color);
                // reserve the cell until all new pieces are placed
                board[col][row] = 10;
                break;
            }
        }
        // Frees the reserved cells again, so after this call the board holds only the pieces that
        // were already there.
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                if (board[col][row] == 10) {
                    board[col][row] = -1;
                }
            }
        }
    }
    /**
     * Counts only -1 cells. Reserved cells (10) count as filled.
     */
    private int countEmpty() {
        int n = 0;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                if (board[col][row] == -1) {
                    ++n;
                }
            }
        }
        return n;
    }

    /**
     * Tapping another piece just moves the selection. Tapping an empty cell while a piece is
     * selected tries to send that piece there, and nothing happens when no piece is selected.
     */
    private void selectCell(int col, int row) {
        if (board[col][row] == -1) {
            if (selectedCol != -1) {
                findPath(col, row);
            }
            return;
        }
        selectedCol = col;
        selectedRow = row;
        selectTime = tick;
    }

    int targetCol, targetRow;
    int[][] pathMap;    // from 0 to x, 0 is the start
    /**
     * Each reached cell gets at most one node, because relax updates an existing node instead of
     * adding another, so columns*rows slots are enough.
     */
    Node[] nodes;
    int nodeCount;
    // A* search from the selected piece to (endCol, endRow)
    private boolean findPath(int endCol, int endRow) {
        targetCol = endCol;
        targetRow = endRow;
        nodes = new Node[columns * rows];
        nodeCount = 0;
        // During the search, 0 marks an untested cell and 1 a closed one; after success it is
        // renumbered as the path.
        pathMap = new int[columns][rows];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                pathMap[col][row] = 0;    // for not yet tested
            }
        }
        Node start = new Node();
        start.closed = false;
        start.parent = -1;
        start.cost = 0; // cost
        start.col = selectedCol;
        start.row = selectedRow;
        start.estimate = manhattan(selectedCol, selectedRow, targetCol, targetRow);
        start.total = start.estimate + start.cost;
        addNode(start);
        while (true) {
            int found = -1;
            // 10000 is above any total the grid can produce. The linear scan picks the open node
            // with the lowest total, and on a tie the one added first.
            int bestF = 10000;
            for (int i = 0; i < nodeCount; ++i) {
                if (nodes[i].closed) {
                    continue;
                }
                if (nodes[i].total < bestF) {
                    bestF = nodes[i].total;
                    found = i;
                }
            }
            // Once every node is closed without reaching the target, the free cells around the
            // piece do not connect to it.
            if (found == -1) {
                System.out.println("no path possible");
                return false;
            }
            final int nodeCol = nodes[found].col;
            final int nodeRow = nodes[found].row;
            pathMap[nodeCol][nodeRow] = 0x1;
            nodes[found].closed = true;
            // The target is always empty, because selectCell only searches toward empty cells, so
            // it can be reached through relax.
            if (nodeCol == targetCol && nodeRow == targetRow) {
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        pathMap[col][row] = 0;    // for not yet tested
                    }
                }
                // number the path, 1 at the target
                int number = 1;
                // Walks parent links back from the target, numbering up. For example, moving from
                // (0,0) to (2,0) along an empty row gives (2,0)=1, (1,0)=2 and (0,0)=3, so
                // animateMove follows the numbers down to 1.
                while (found != -1) {
                    pathMap[nodes[found].col][nodes[found].row] = number;
                    found = nodes[found].parent;
                    ++number;
                }
                moveCol = selectedCol;
                moveRow = selectedRow;
                movePiece = board[selectedCol][selectedRow];
                // Emptying the start cell here keeps drawBoard from drawing the piece twice while
                // animateMove draws it in motion.
                board[selectedCol][selectedRow] = -1;
                // start animating,
                // drop in destination when arrived
                queueState(5, 0);
                return true;
            }
            // Only the four orthogonal neighbors within the board are tried, so pieces never move
            // diagonally.
            final int cost = nodes[found].cost;
            if (nodeCol > 0) {
                relax(found, nodeCol - 1, nodeRow, cost);
            }
            if (nodeCol < columns - 1) {
                relax(found, nodeCol + 1, nodeRow, cost);
            }
            if (nodeRow > 0) {
                relax(found, nodeCol, nodeRow - 1, cost);
            }
            if (nodeRow < rows - 1) {
                relax(found, nodeCol, nodeRow + 1, cost);
            }
        }
    }
    /**
     * Adds or improves the open node for one neighbor cell, reached from node parent at one step
     * more than parentCost.
     */
    private void relax(final int parent, final int col, final int row, final int parentCost) {
        // Closed cells are skipped, so a node is never reopened.
        if (pathMap[col][row] != 0x0) {
            return;
        }
        // Occupied cells block the path; only empty cells can be entered.
        if (board[col][row] != -1) {
            return;
        }
        final int g = parentCost + 1;
        final int h = manhattan(targetCol, targetRow, col, row);
        final int f = g + h;
        // find equivalent nodes in open list
        for (int i = 0; i < nodeCount; ++i) {
            if (nodes[i].col != col || nodes[i].row != row) {
                continue;
            }
            // A cheaper route replaces the parent and costs; an equal or worse one leaves the node
            // as it is.
            if (f < nodes[i].total) {
                nodes[i].parent = parent;
                nodes[i].cost = g;
                nodes[i].estimate = h;
                nodes[i].total  = f;
            }
            return;
        }
        final Node node = new Node();
        node.closed = false;
        node.parent = parent;
        node.cost = g;
        node.col = col;
        node.row = row;
        node.estimate = h;
        node.total = f;
        addNode(node);
    }
    private void addNode(final Node node) {
        nodes[nodeCount] = node;
        ++nodeCount;
    }
    /**
     * Returns |a-c| + |b-d|. For example, (1,4) and (3,1) give 2 + 3 = 5.
     */
    private int manhattan(int a, int b, int c, int d) {
        a =a - c;
        b =b - d;
        if (a < 0) {
            a = - a;
        }
        if (b < 0) {
            b = - b;
        }
        return a + b;
    }
    /**
     * A copy of the board taken before any removal. Every direction scans the copy, so a piece
     * shared by a row run and a column run counts toward both.
     */
    int[][] snapshot;
    /**
     * Removes every run of minMatch or more equal colors in the four directions. Each run scores
     * through awardScore and sparks once per removed piece. Returns whether anything was cleared.
     */
    private boolean removeMatches() {
        boolean cleared = false;
        snapshot = new int[columns][rows];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                snapshot[col][row] = board[col][row];
            }
        }
        // row
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                final int color = snapshot[col][row];
                if (color == -1) {
                    continue;
                }
                int count = 0;
                for (int i = col; i < columns; ++i) {
                    if (color != snapshot[i][row]) {
                        break;
                    }
                    ++count;
                }
                if (count >= minMatch) {
                    int i = col;
                    for (; i < columns; ++i) {
                        if (color != snapshot[i][row]) {
                            break;
                        }
                        // Sparks only if the live cell still has a piece, so a cell shared by two
                        // runs sparks once.
                        if (board[i][row] != -1) {
                            addSpark(i, row, board[i][row]);
                        }
                        board[i][row] = -1; // remove piece
                    }
                    awardScore(count);
                    cleared = true;
                    // Moves col to the end of the run, so the tail of a matched run is not counted
                    // again as a shorter run.
                    col = i; // add to col for next search
                }
            }
        }
        // column
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                final int color = snapshot[col][row];
                if (color == -1) {
                    continue;
                }
                int count = 0;
                for (int i = row; i < rows; ++i) {
                    if (color != snapshot[col][i]) {
                        break;
                    }
                    ++count;
                }
                if (count >= minMatch) {
                    int i = row;
                    for (; i < rows; ++i) {
                        if (color != snapshot[col][i]) {
                            break;
                        }
                        if (board[col][i] != -1) {
                            addSpark(col, i, board[col][i]);
                        }
                        board[col][i] = -1; // remove piece
                    }
                    awardScore(count);
                    cleared = true;
                    row = i;
                }
            }
        }
        // top left to bottom right, each run from its first piece
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                final int color = snapshot[col][row];
                // Skips a cell whose up-left neighbor has the same color, so each diagonal run is
                // measured only from its first piece and scored once.
                if (color == -1 || col > 0 && row > 0 && snapshot[col - 1][row - 1] == color) {
                    continue;
                }
                int count = 0;
                int i = col;
                int ii = row;
                while (i < columns && ii < rows) {
                    if (color != snapshot[i][ii]) {
                        break;
                    }
                    ++count;
                    ++ii;
                    ++i;
                }
                if (count >= minMatch) {
                    i = col;
                    ii = row;
                    while (i < columns && ii < rows) {
                        if (color != snapshot[i][ii]) {
                            break;
                        }
                        if (board[i][ii] != -1) {
                            addSpark(i, ii, board[i][ii]);
                        }
                        board[i][ii] = -1; // remove piece
                        ++i;
                        ++ii;
                    }
                    awardScore(count);
                    cleared = true;
                }
            }
        }
        // top right to bottom left, each run from its first piece
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                final int color = snapshot[col][row];
                // Mirror of the previous check for the other diagonal: the up-right neighbor
                // continuing the run means this cell is not its start.
                if (color == -1 || col < columns - 1 && row > 0
                    && snapshot[col + 1][row - 1] == color) {
                    continue;
                }
                int count = 0;
                int i = col;
                int ii = row;
                while (i >= 0 && ii < rows) {
                    if (color != snapshot[i][ii]) {
                        break;
                    }
                    ++count;
                    ++ii;
                    --i;
                }
                if (count >= minMatch) {
                    i = col;
                    ii = row;
                    while (i >= 0 && ii < rows) {
                        if (color != snapshot[i][ii]) {
                            break;
                        }
                        if (board[i][ii] != -1) {
                            addSpark(i, ii, board[i][ii]);
                        }
                        board[i][ii] = -1; // remove piece
                        --i;
                        ++ii;
                    }
                    awardScore(count);
                    cleared = true;
                }
            }
        }
        return cleared;
    }
    /**
     * Points depend on run length and difficulty. For example, on normal a run of 5 gives 50.
     * Lengths not listed, such as 5 on easy, give 0 and show no popup.
     */
    private void awardScore(final int size) {
        int points = 0;
        switch (difficulty) {
        case 0: // easy
            if (size == 3) {
                points = 10;
            }
            if (size == 4) {
                points = 40;
            }
            break;

        case 1: // normal
            if (size == 4) {
                points = 10;
            }
            if (size == 5) {
                points = 50;
            }
            if (size == 6) {
                points = 150;
            }
            break;

        case 2: // hard
            if (size == 4) {
                points = 100;
            }
            if (size == 5) {
                points = 300;
            }
            if (size == 6) {
                points = 700;
            }
            break;

        default:
            break;
        }
        if (points != 0) {
            score += points;
            // The popup is placed at the destination of the last findPath, not at the cleared run.
            addPopup(targetCol, targetRow, points);
        }
    }

    /**
     * 0 left, 1 up, 2 right, 3 down, or -1 when no next cell was found; it also offsets the drawn
     * piece.
     */
    private int moveDir;
    private int moveTick;
    /**
     * Moves the lifted piece one pixel per step, at speed steps per elapsed tick; e.g. a height of
     * 352 gives speed 2, so 5 ticks give 10 pixels, and a height under 176 still gives speed 1. A
     * cell is crossed after cellWidth steps, vertically too, which holds because cells are square.
     */
    private final void animateMove(final Graphics g) {
        final int progress = tick - moveTick;
        // find speed
        final int speed = Math.max(1, Display.height / 176);
        final int steps = progress * speed;
        for (int i = 0; i < steps; ++i) {
            // Resetting moveTick on each step means only ticks elapsed since the last advance
            // count on the next frame; with no elapsed tick nothing moves.
            moveTick = tick;
            if (moveSteps == 0) {
                int number = pathMap[moveCol][moveRow];
                // Number 1 marks the target. The piece is placed there and matches are checked at
                // once.
                if (number == 1) {
                    board[moveCol][moveRow] = movePiece;// arrived
                    boolean cleared = removeMatches(); // see if something has been destroyed
                    selectedCol = -1; // deactivate
                    // A clearing move does not bring new pieces. A move that clears nothing, or
                    // one that empties the board, adds pieces and goes to state 7 to wait for
                    // them.
                    if (cleared && countEmpty() != columns * rows) {
                        queueState(2, 0);
                    }
                    else {
                        placeRandomPieces();
                        queueState(7, 0);
                    }
                    return;
                }
                // The next cell on the path is the orthogonal neighbor holding number - 1.
                number--; // next destination
                moveDir = -1;
                if (moveCol > 0 && pathMap[moveCol - 1][moveRow] == number) {
                    moveDir = 0;
                }
                if (moveRow > 0 && pathMap[moveCol][moveRow - 1] == number) {
                    moveDir = 1;
                }
                if (moveCol < columns - 1 && pathMap[moveCol + 1][moveRow] == number) {
                    moveDir = 2;
                }
                if (moveRow < rows - 1 && pathMap[moveCol][moveRow + 1] == number) {
                    moveDir = 3;
                }
                if (moveDir == -1) {
                    System.out.println("grote fout");
                }
            }
            ++moveSteps;
            // When a whole cell has been crossed, moveCol and moveRow step to the next cell, and
            // the next pass looks up its number.
            if (moveSteps == cellWidth) { // done moving cell
                moveSteps = 0;
                switch (moveDir) {
                case 0: // left
                    --moveCol;
                    break;
                    
                case 1: // up
                    --moveRow;
                    break;
                    
                case 2: // right
                    ++moveCol;
                    break;
                    
                case 3: // down
                    ++moveRow;
                    break;
                    
                default:
                    break;
                }
            }
        }
        // draw moving block
        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;
        final int x = moveCol * cellWidth + x0;
        final int y = moveRow * cellHeight + y0;
        int ix = x + (cellWidth - ballWidth) / 2;
        int iy = y + (cellHeight - ballHeight) / 2;
        // Offsets the sprite by moveSteps pixels toward the next cell, so it slides smoothly
        // between cell centers.
        switch (moveDir) {
        case 0: // left
            ix -= moveSteps;
            break;
            
        case 1: // up
            iy -= moveSteps;
            break;
            
        case 2: // right
            ix += moveSteps;
            break;
            
        case 3: // down
            iy += moveSteps;
            break;
            
        default:
            break;
        }
        final int frame = (tick >> 3) % 11;
        ballSprites[movePiece].draw(g, frame, ix, iy);
    }

    /**
     * A board with no empty cell ends the game.
     */
    private void checkFilled() {
        if (countEmpty() != 0) {
            return;
        }
        queueState(3, 0);
    }
    /**
     * Grows GAME and OVER over the first 256 ticks in state 3 and then holds them. Sizes and
     * positions are kept multiplied by 256, so size >> 8 is the scale handed to the font.
     */
    private void drawGameOver(final Graphics g) {
        int rgb = 0xffffff;
        Background.enabled = true;
        int elapsed = tick - stateStart;
        if (elapsed > 256) {
            elapsed = 256;
        }
        if (elapsed > 0) {
            // For example, with a 240-pixel width and elapsed 128: size = 128 * 60 = 7680, a scale
            // of 30; at elapsed 256 the scale reaches width/4 = 60.
            int size = elapsed * (Display.width / 4);

            int x = ((Display.width << 8) - size) / 2;
            int y = ((Display.height << 8) - size) / 2;
            // measure first, then draw centered
            int w = titleFont.drawString(null, "GAME", size >> 8, x, y, rgb, 0);
            // Re-centers horizontally with the measured width times the scale, which replaces the
            // first estimate based on size.
            x = ((Display.width << 8) - (w * (size >> 8))) / 2;
            titleFont.drawString(g, "GAME", size >> 8, x, y, rgb, 0);

            x = ((Display.width << 8) - size) / 2;
            // Adding size instead of subtracting it places OVER below the center line, while GAME
            // sits above it.
            y = ((Display.height << 8) + size) / 2;
            w = titleFont.drawString(null, "OVER", size >> 8, x, y, rgb, 0);
            x = ((Display.width << 8) - (w * (size >> 8))) / 2;
            titleFont.drawString(g, "OVER", size >> 8, x, y, rgb, 0);
        }

    }
	/**
	 * Bit 0x100000 is cleared before matching, and each action accepts two key codes. Cursor
	 * movement wraps around the board edges.
	 */
	public final void onKey(int key) {
        switch (state) {
        case 2: // play
            // Any key after a pointer selection brings the hidden cursor back at column 0.
            if (cursorCol == -1) {
                cursorCol = 0;
            }
            switch (key & ~0x100000) {
            case 0x01: // select
            case 16384:
                selectCell(cursorCol, cursorRow);
            break;

            case 0x02: // left
            case 8192:
                --cursorCol;
                if (cursorCol < 0) {
                    cursorCol = columns - 1;
                }
                break;
            case 0x04: // right
            case 32768:
                ++cursorCol;
                if (cursorCol >= columns) {
                    cursorCol = 0;
                }
                break;
            case 0x08: // up
            case 2048:
                --cursorRow;
                if (cursorRow < 0) {
                    cursorRow = rows - 1;
                }
                break;
            case 0x10: // down
            case 131072:
                ++cursorRow;
                if (cursorRow >= rows) {
                    cursorRow = 0;
                }
                break;
            default:
                break;
            }
        break;

        case 3: // game over
            switch (key & ~0x100000) {
            case 0x01: // select
            case 16384:
                exitRequested = true;
                finished = true;
                break;
            default:
                break;
            }
        break;
        default:
        break;
        }
	}
    /**
     * Plays the bonus sound and shows the amount at a cell. When all 16 popup slots are busy the
     * sound still plays but no popup is shown; the score has already been added by awardScore.
     */
    private void addPopup(final int col, final int row, final int amount) {
        Platform.getInstance().stop();
        Platform.getInstance().play(bonusMusic, 1);

        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;
        // Offsets the cell origin by half the size difference between the ball and the cell,
        // centering a ball-sized box in the cell.
        final int x = x0 - ((ballWidth - cellWidth) / 2);
        final int y = y0 - ((ballHeight - cellHeight) / 2);
        popupTime = tick;
        for (int i = 0; i < 16; ++i) {
            if (popups[i].state != 0) {
                continue;
            }
            popups[i].start(col * cellWidth + x, row * cellHeight + y, amount);
            break;
        }
        
    }
    private void drawPopups(final Graphics g) {
        for (int i = 0; i < 16; ++i) {
            if (popups[i].state != 1) {
                continue;
            }
            popups[i].draw(g);
        }
    }
    /**
     * Timeline in ticks from entry: READY grows for 128, holds until 384 and shrinks until 512. GO
     * starts at 384, grows and holds until 768, then fades until 896, when play (state 2) is
     * queued.
     */
    private void drawReadyGo(final Graphics g) {
        int phase = -1; // don't draw
        int opacity = 0xff;
        Background.enabled = true;
        int elapsed = tick - stateStart; // ready text
        // phase runs 0 to 256 while growing, holds at 256, and drops back to 0 while shrinking;
        // phase 0 or below draws nothing.
        if (elapsed > 512) {
            phase = -1;
        }
        else if (elapsed > 384) {
            phase = 512 - elapsed;
            phase *= 2;
        }
        else if (elapsed > 128) {
            phase = 256;
        }
        else {
            phase = elapsed * 2;
        }
        if (phase > 0) {
            // phase / 4 indexes the sine table, so a phase of 256 reaches the peak at index 64.
            final int size = sinLookup(phase / 4) * (Display.width / 4);
            int x = ((Display.width << 8) - size) / 2;
            int y = ((Display.height << 8) - (size / 2)) / 2;
            int w = titleFont.drawString(null, "READY", size >> 8, x, y, 0xffffff, 0);
            x = ((Display.width << 8) - (w * (size >> 8))) / 2;
            titleFont.drawString(g, "READY", size >> 8, x, y, 0xffffff, 0);
        }
        // Before 384 ticks this elapsed is negative, so the final else gives a negative phase and
        // GO is not drawn yet.
        elapsed -= 384; // go text
        if (elapsed > 512) {
            queueState(2, 0);
        }
        else if (elapsed > 384) {
            // Opacity falls from 254 at relative tick 385 to 0 at 512; the clamps keep it in
            // 0..255.
            opacity = 512 - elapsed;
            opacity *= 2;
            if (opacity < 0) {
                opacity = 0;
            }
            if (opacity > 255) {
                opacity = 255;
            }
            // In the fade-out phase rises past 256, so the sine index moves beyond its peak at 64.
            phase = elapsed - 384;
            phase = (phase << 3) + 256;
        }
        else if (elapsed > 128) {
            phase = 256;
        }
        else {
            phase = elapsed * 2;
        }
        if (phase > 0) {
            final int size = sinLookup(phase / 4) * (Display.width / 4);
            // Copies opacity into all three color bytes, giving a gray; for example 128 gives
            // 0x808080.
            int rgb = opacity + (opacity << 8) + (opacity << 16);
            int x = ((Display.width << 8) - size) / 2;
            int y = ((Display.height << 8) - (size / 2)) / 2;
            int w = titleFont.drawString(null, "GO", size >> 8, x, y, rgb, 0);
            x = ((Display.width << 8) - (w * (size >> 8))) / 2;
            titleFont.drawString(g, "GO", size >> 8, x, y, rgb, 0);
        }
    }
    /**
     * Starts the first free spark at a cell, centered like a ball. When all 16 slots are busy the
     * spark is dropped.
     */
    private void addSpark(final int col, final int row, final int color) {
        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;
        final int x = x0 + (cellWidth - ballWidth) / 2;
        final int y = y0 + (cellHeight - ballHeight) / 2;
        for (int i = 0; i < 16; ++i) {
            if (sparks[i].state != 0) {
                continue;
            }
            sparks[i].start(col * cellWidth + x, row * cellHeight + y, color);
            break;
        }
        
    }
    private void drawSparks(final Graphics g) {
        for (int i = 0; i < 16; ++i) {
            if (sparks[i].state != 1) {
                continue;
            }
            sparks[i].draw(g);
        }
    }
    /**
     * Starts the first free mover at a cell and sets moving, so state 7 waits for it from this
     * moment, even before drawMovers runs.
     */
    private void addMover(final int col, final int row, final int color) {
        final int x0 = (Display.width - columns * cellWidth) / 2;
        final int y0 = Display.height / 64;
        final int x = x0 + (cellWidth - ballWidth) / 2;
        final int y = y0 + (cellHeight - ballHeight) / 2;
        for (int i = 0; i < 16; ++i) {
            if (movers[i].state != 0) {
                continue;
            }
            movers[i].start(col * cellWidth + x, row * cellHeight + y, color, col, row);
            moving = true;
            break;
        }
        
    }
    /**
     * Clears moving and sets it again only if some mover is still active after drawing.
     */
    private void drawMovers(final Graphics g) {
        moving = false;
        for (int i = 0; i < 16; ++i) {
            if (movers[i].state != 1) {
                continue;
            }
            movers[i].draw(g);
            moving = true;
        }
    }
    /**
     * The 256 colors read in state 1 and handed to Background as its palette.
     */
    int[] copperColors;
	public final void onKeyUp(int key) {
	}
	public final void onPointerDragged(int x, int y) {
	}
	public final void onPointerReleased(int x, int y) {
	}
	/**
	 * Any tap at game over exits. In play, a tap hides the cursor and selects the cell under it;
	 * taps outside the board are ignored.
	 */
	public final void onPointer(int x, int y) {
        if (state == 3) {
            finished = true;
            exitRequested = true;
            return;
        }
        if (state != 2) {
            return;
        }

        cursorCol = -1;
        final int x0 = Display.width - columns * cellWidth;
        final int y0 = Display.height / 64;
        // Subtracts the board origin; x0 holds all the spare width, so half of it is the left
        // margin.
        x = x - (x0 >> 1);
        y = y - y0;

        int col = x / cellWidth;
        int row = y / cellHeight;
        // The x < 0 and y < 0 checks are needed because integer division truncates toward zero: a
        // tap 10 pixels left of the board would otherwise give column 0.
        if (x < 0 || col >= columns || y < 0 || row >= rows) {
            return;
        }
        selectCell(col, row);
	}
	/**
	 * Clearing the sign bit makes the result non-negative, so callers can take a remainder
	 * directly.
	 */
	private static final int randomInt() {
        return random.nextInt() & 0x7FFFFFFF;
    }
	/**
	 * Computes entries 1..64 by an iterative fixed-point rotation of the vector (a, b) with 8
	 * fractional bits, then builds the rest of the table by mirroring and negating.
	 */
	private void initSinTable() { // 320 entries
		final int[] tab = {
			8192, 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10
		};
		sinTable[0] = 0;
		// f is the target angle i scaled by 256. For every i here, f is at most 16384, which
		// selects the third branch's start.
		for (int i = 1; i < quarterCircle + 1; ++i) {
			final int f = i << 8;
			int a, b, c;
			if (f > (halfCircle << 8) / 2) {
				a = 0;
				b = 1 << 8;
				c = 64;
			}
			else if (f < -(halfCircle << 8) / 2) {
				a = 0;
				b = -(1 << 8);
				c = -(halfCircle << 8) / 2;
			}
			else {
				a = 1 << 8;
				b = 0;
				c = 0;
			}
			// Each pass halves step and rotates toward f, clockwise or counter-clockwise depending
			// on the sign of f - c, while c accumulates the table value.
			int step = 1 << 8;
			for (int ii = 0; ii <= 10; ++ii) {
				final int dc = tab[ii];
				final int p = a;
				if (f - c < 0) {
					a = a + mulShift(b, step);
					b = b - mulShift(p, step);
					c -= dc;
				}
				else {
					a = a - mulShift(b, step);
					b = b + mulShift(p, step);
					c += dc;
				}
				step >>= 1;
			}
			// The rotated b, scaled by sinScale, becomes the entry.
			sinTable[i] = (short) mulShift(b, sinScale);
		}

		// Mirrors 0..63 around the peak into 65..128, so index 65 equals index 63 and index 128
		// equals index 0.
		for (int i = 0; i < quarterCircle; ++i) {
			sinTable[i + quarterCircle + 1] = sinTable[quarterCircle - 1 - i];
		}

		// Fills 128..255 with the negated first half, so the table is antisymmetric about
		// halfCircle.
		for (int i = 0; i < halfCircle; ++i) {
			sinTable[i + halfCircle] = (short) -sinTable[i];
		}
		// Copies the first quarter to 256..319, after the full 256-entry cycle.
		System.arraycopy(sinTable, 0, sinTable, halfCircle << 1, quarterCircle);
	}
	/**
	 * Multiplies two values with 8 fractional bits and keeps 8 fractional bits. The product is
	 * taken as a long, so it cannot overflow before the shift. For example, mulShift(512, 384) =
	 * 768.
	 */
	public static final int mulShift(final int a, final int b) {
		return (int) ((long) a * b >> 8);
	}
	/**
	 * Masks x to 0..255, so any index, even a negative one, wraps onto one full cycle of the
	 * table.
	 */
	public static final int sinLookup(final int x) {
		return sinTable[x & 0xFF];
	}



}
