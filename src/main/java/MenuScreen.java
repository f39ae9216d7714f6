/*
 * Draws and drives a MIDP game's front-end screens (splash logos, main and title menus, settings,
 * help, about, save slots and story text with a typewriter effect), plus in-game status, ranking
 * and settlement panels, and builds the wrapped text they show. Nearly all state lives on the
 * shared GameCanvas: key handlers change game.state, selection and optionIndex and raise
 * paintPending or redrawAll, and most paint methods draw once from those fields and then clear the
 * flag. Text reaches the screens through game.lines, lineCount, linesPerPage and pageCount, set by
 * wrapText or direct wrap calls. Only the typewriter cursor and the geometry copied at
 * construction belong to this class.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The trailing position values used in draw calls equal MIDP Graphics constants: 20 is TOP|LEFT, 3
 * HCENTER|VCENTER, 17 TOP|HCENTER, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 24
 * TOP|RIGHT and 6 VCENTER|LEFT. Key codes 50, 52, 53, 54 and 56 equal Canvas.KEY_NUM2, KEY_NUM4,
 * KEY_NUM5, KEY_NUM6 and KEY_NUM8. The negative codes are matched as they stand, and paintSoftkey
 * draws -6 in the left corner and -7 in the right corner.
 */
public final class MenuScreen
{

    /**
     * Caches the canvas, its renderer and the view and screen geometry. The geometry is copied as
     * ints once, so later changes to the canvas view fields do not reach this object. typing
     * starts true so that the first story page is typed out character by character rather than
     * shown whole.
     */
    public MenuScreen(GameCanvas canvas)
    {
        typing = true;
        game = canvas;
        // This is a reference, not a copy. Image slots this class loads, frees or nulls through
        // assets are the same ones the rest of the game draws from.
        assets = game.renderer;
        x = game.viewX;
        y = game.viewY;
        w = game.viewWidth;
        h = game.viewHeight;
        cx = game.centerX;
        cy = game.centerY;
        scrW = game.screenWidth;
        scrH = game.screenHeight;
    }

    /**
     * Loads the four title images into renderer slots 0, 13, 153 and 10 when slots 0 and 2 are
     * both empty. The logo load after the block runs whether or not the block did, so slot 0 is
     * loaded on every call.
     */
    public final void loadTitleAssets()
    {
        // Only slots 0 and 2 are tested. If either holds an image, the bar, box corner and title
        // images are not loaded here. loadMenuBar fills slot 13 on its own when needed.
        if(assets.images[0] == null && assets.images[2] == null)
        {
            game.loadImage("logo", 0);
            game.loadImage("mainmenu_bar", 13);
            game.loadImage("popup", 153);
            game.loadImage("title", 10);
        }
        game.loadImage("logo", 0);
    }

    /**
     * Each image is loaded only into an empty slot, so repeated calls do nothing once slots 9 and
     * 3 are filled. Slot 9 is the background that most menu paints draw first, and slot 3 is the
     * arrow drawn left of a value.
     */
    public final void loadIntroAssets()
    {
        if(assets.images[9] == null)
            game.loadImage("intro", 9);
        if(assets.images[3] == null)
            game.loadImage("arrow", 3);
    }

    /**
     * Rebuilds the three save-slot records and marks unusable ones by setting right to 100.
     * paintSlotMenu and handleSlotKey read that value as an empty slot. Like loadIntroAssets, it
     * also makes sure the background and arrow images are present.
     */
    public final void initSlots()
    {
        if(assets.images[9] == null)
            game.loadImage("intro", 9);
        if(assets.images[3] == null)
            game.loadImage("arrow", 3);
        // Fresh Bounds objects replace those from any earlier call, so a slot marked empty last
        // time starts unmarked before the test below.
        for(int i = 0; i < 3; i++)
            game.saveSlots[i] = new Bounds();

        // A slot counts as empty if isSlotUsed says so, or if it is used but hasValidSave fails.
        // hasValidSave takes no slot index, so for used slots its answer alone decides.
        for(int j = 0; j < 3; j++)
            if(!game.isSlotUsed(j))
                game.saveSlots[j].right = 100;
            else
            if(!game.hasValidSave())
                game.saveSlots[j].right = 100;

    }

    /**
     * Loads the bar image into slot 13 only when slots 13, 14 and 15 are all empty. paintBar reads
     * 13 as the left cap, 14 as the repeated middle tile and 15 as the right cap, so this load has
     * to happen before any bar is painted.
     */
    public final void loadMenuBar()
    {
        if(assets.images[13] == null && assets.images[14] == null && assets.images[15] == null)
            game.loadImage("mainmenu_bar", 13);
    }

    // Wraps a text resource into pages of seven lines.
    private void loadPagedText(int textId)
    {
        // linesPerPage is stored before countPages runs. The page size it sets is what the paged
        // loops later divide lineCount by, seven lines at a time.
        game.linesPerPage = 7;
        game.text = game.getText(textId);
        // Every wrap in this class is preceded by setDelimiter(';'), so each wrap runs with ';'
        // whatever delimiter an earlier caller left in the renderer.
        assets.setDelimiter(';');
        game.lines = assets.wrap(game.text, 100, 100, assets.fonts[1], assets.lineHeights[1], 2);
        game.lineCount = game.lines.length;
        // countPages receives only the page size and is called straight after wrap, as everywhere
        // in this class. Keep that order if the wrap is moved.
        game.pageCount = assets.countPages(game.linesPerPage);
    }

    /**
     * Shows the startup splash sequence from game.splashTicks, then hands over to the menu.
     * Without skipSecondLogo, ticks 0 to 9 show image 0, 11 to 19 image 1 and 21 to 29 image 2.
     * With it, 0 to 9 show image 0 and 11 to 19 show image 2. Past 30 it sets paintPending, picks
     * state 3 (or state 5 when skipSecondLogo is set and needsStartPopup is true) and loads texts.
     * It reads splashTicks but never advances it.
     */
    public final void paintMain(Graphics g)
    {
        if(!game.skipSecondLogo)
        {
            if(game.splashTicks < 10)
            {
                paintFirstSplash(g);
                return;
            }
            if(game.splashTicks > 10 && game.splashTicks < 20)
            {
                paintSecondSplash(g);
                return;
            }
            if(game.splashTicks > 20 && game.splashTicks < 30)
            {
                paintThirdSplash(g);
                return;
            }
            // Ticks 10, 20 and 30 fail every range test above and return here without drawing, so
            // the previous frame stays on screen for those ticks.
            if(game.splashTicks <= 30)
                return;
            // Only this path sets redrawAll before falling through to state 3. The skip path
            // without a popup reaches state 3 with redrawAll left unchanged.
            game.redrawAll = true;
        } else
        {
            if(game.splashTicks < 10)
            {
                paintFirstSplash(g);
                return;
            }
            if(game.splashTicks > 10 && game.splashTicks < 20)
            {
                paintThirdSplash(g);
                return;
            }
            // With the second logo skipped, ticks 20 to 30 draw nothing, because the third image
            // already showed at 11 to 19.
            if(game.splashTicks <= 30)
                return;
            // needsStartPopup decides whether this path enters state 5 instead of state 3. Both
            // flags are raised so that screen paints in full.
            if(game.needsStartPopup())
            {
                game.redrawAll = true;
                game.paintPending = true;
                game.state = 5;
                game.loadTexts(true, 0);
                return;
            }
        }
        game.paintPending = true;
        game.state = 3;
        game.loadTexts(true, 0);
    }

    /**
     * Clears the view with a solid fill and centres image 0 on (cx, cy) with anchor 3.
     */
    private void paintFirstSplash(Graphics g)
    {
        SpriteRenderer.fillRect(g, x, game.viewY, w, h, 16777215);
        SpriteRenderer.drawImage(g, assets.images[0], cx, cy, 3);
    }

    /**
     * Same layout with image 1. Only the non-skip path of paintMain reaches it, at ticks 11 to 19.
     */
    private void paintSecondSplash(Graphics g)
    {
        SpriteRenderer.fillRect(g, x, game.viewY, w, h, 16777215);
        SpriteRenderer.drawImage(g, assets.images[1], cx, cy, 3);
    }

    /**
     * Same layout with image 2. Both paintMain paths use it: at ticks 21 to 29 normally, and at 11
     * to 19 when the second logo is skipped.
     */
    private void paintThirdSplash(Graphics g)
    {
        SpriteRenderer.fillRect(g, x, game.viewY, w, h, 16777215);
        SpriteRenderer.drawImage(g, assets.images[2], cx, cy, 3);
    }

    /**
     * Paints the option chooser while paintPending is set: the background, a highlighted bar
     * titled game.labels[1], a box, and the option label game.labels[5 + optionIndex] between two
     * arrows. Label width is estimated at 8 pixels per byte. A 6-byte label therefore spans 48
     * pixels: the right arrow goes at cx + 24 + 5, and the left arrow ends 5 pixels before cx -
     * 24. The flag is cleared at the end, so the frame is drawn once per request.
     */
    public final void paintInfoPopup(Graphics g)
    {
        if(!game.paintPending)
            return;
        int leftArrowX = cx - (game.labels[5 + game.optionIndex].length * 8) / 2 - assets.images[3].getWidth() - 5;
        int rightArrowX = cx + (game.labels[5 + game.optionIndex].length * 8) / 2 + 5;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        // The highlight bar goes 2 pixels above, then the plain bar, then the end markers. Every
        // selected bar in this class is drawn with these three calls, and later calls paint over
        // earlier ones.
        paintHighlightBar(g, cy - 64 - 2, 4);
        paintBar(g, cy - 64, 4);
        paintBarMarkers(g, cy - 64, 4);
        // The box starts 40 pixels below the bar and is 168 wide by 72 high, so its vertical
        // middle lies at cy + 12, close to the option line at cy + 5.
        paintPopupBox(g, cy - 64 + 40, 168, 72);
        assets.drawText(g, game.labels[1], cx - (game.labels[1].length * 8) / 2, cy - 64 + 8, 20, 1);
        assets.drawText(g, game.labels[5 + game.optionIndex], cx - (game.labels[5 + game.optionIndex].length * 8) / 2, cy + 5, 20, 1);
        SpriteRenderer.drawImage(g, assets.images[4], rightArrowX, cy + 5, 20);
        SpriteRenderer.drawImage(g, assets.images[3], leftArrowX, cy + 5, 20);
        // Clears the bottom 20-pixel strip with colour 0 before drawing the softkey label, so text
        // from the previous screen in that strip is painted over.
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 2, -6, 1);
        game.paintPending = false;
    }

    /**
     * Paints a confirm screen while paintPending is set: the background, image 10 hanging from y +
     * 18 with anchor 17, image 11 standing on h - 5 with anchor 33, and game.text centred on the
     * view with anchor 3.
     */
    public final void paintConfirmBox(Graphics g)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, x, 20);
        SpriteRenderer.drawImage(g, assets.images[10], cx, y + 18, 17);
        SpriteRenderer.drawImage(g, assets.images[11], cx, h - 5, 33);
        assets.drawText(g, game.text, cx, cy, 3, 1);
        game.paintPending = false;
    }

    /**
     * Paints the main menu list: five rows, or six when hasExtraMenuItem is set, 34 pixels apart,
     * then redraws the selected row with its highlight. Row 0 always shows labels[0], and other
     * rows show labels[row + 2]. Without the extra item, row 4 shows labels[7] and labels[6] is
     * skipped. In both layouts labels[7] sits on the row that handleMainMenuKey sends to state 62.
     */
    public final void paintListMenu(Graphics g)
    {
        if(!game.paintPending)
            return;
        if(game.redrawAll)
        {
            SpriteRenderer.fillRect(g, x, y, w, h, 0);
            SpriteRenderer.drawImage(g, assets.images[9], x, x, 20);
            // The six-row list starts 20 pixels higher (cy - 110 against cy - 90) so the extra row
            // fits, and each label sits 5 pixels below its bar's top. Example without the extra
            // item: row 4's bar is at cy + 46 and its label at cy + 51.
            for(int i = 0; i < (game.hasExtraMenuItem ? 6 : 5); i++)
                if(game.hasExtraMenuItem)
                {
                    paintBar(g, cy - 110 + i * 34, 10);
                    if(i < 1)
                        assets.drawText(g, game.labels[i], cx - (game.labels[i].length * 8) / 2, cy - 105 + i * 34, 20, 1);
                    else
                    if(i > 0)
                        assets.drawText(g, game.labels[i + 2], cx - (game.labels[i + 2].length * 8) / 2, cy - 105 + i * 34, 20, 1);
                } else
                {
                    paintBar(g, cy - 90 + i * 34, 10);
                    if(i < 1)
                        assets.drawText(g, game.labels[i], cx - (game.labels[i].length * 8) / 2, cy - 85 + i * 34, 20, 1);
                    else
                    if(i > 0 && i != 4)
                        assets.drawText(g, game.labels[i + 2], cx - (game.labels[i + 2].length * 8) / 2, cy - 85 + i * 34, 20, 1);
                    else
                    if(i == 4)
                        assets.drawText(g, game.labels[i + 3], cx - (game.labels[i + 3].length * 8) / 2, cy - 85 + i * 34, 20, 1);
                }

            SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
            // With the popup open, the right softkey shows label 3. Otherwise the left softkey
            // shows label 2. handleMainMenuKey closes the popup on -7 or -8.
            if(game.popupVisible)
                paintSoftkey(g, 3, -7, 1);
            else
                paintSoftkey(g, 2, -6, 1);
            // The selected row is repainted on top of the full list using the same row-to-label
            // mapping, so any change to that mapping must be made in both places.
            if(game.hasExtraMenuItem)
            {
                paintHighlightBar(g, (cy - 110 + game.selection * 34) - 2, 10);
                paintBar(g, cy - 110 + game.selection * 34, 10);
                paintBarMarkers(g, cy - 110 + game.selection * 34, 10);
                if(game.selection < 1)
                    assets.drawText(g, game.labels[game.selection], cx - (game.labels[game.selection].length * 8) / 2, cy - 105 + game.selection * 34, 20, 1);
                else
                if(game.selection > 0)
                    assets.drawText(g, game.labels[game.selection + 2], cx - (game.labels[game.selection + 2].length * 8) / 2, cy - 105 + game.selection * 34, 20, 1);
            } else
            {
                paintHighlightBar(g, (cy - 90 + game.selection * 34) - 2, 10);
                paintBar(g, cy - 90 + game.selection * 34, 10);
                paintBarMarkers(g, cy - 90 + game.selection * 34, 10);
                if(game.selection < 1)
                    assets.drawText(g, game.labels[game.selection], cx - (game.labels[game.selection].length * 8) / 2, cy - 85 + game.selection * 34, 20, 1);
                else
                if(game.selection > 0 && game.selection != 4)
                    assets.drawText(g, game.labels[game.selection + 2], cx - (game.labels[game.selection + 2].length * 8) / 2, cy - 85 + game.selection * 34, 20, 1);
                else
                if(game.selection == 4)
                    assets.drawText(g, game.labels[game.selection + 3], cx - (game.labels[game.selection + 3].length * 8) / 2, cy - 85 + game.selection * 34, 20, 1);
            }
            // redrawAll is cleared only after a full repaint, but paintPending is cleared below in
            // every case. A call with paintPending set and redrawAll clear therefore draws nothing
            // yet still consumes the request.
            game.redrawAll = false;
        }
        game.paintPending = false;
    }

    /**
     * Paints a two-entry menu, labels[1] and labels[2] at 43-pixel spacing with the selected one
     * highlighted. When popupVisible is set, it also draws a box over the menu holding the current
     * page of game.lines, centred on cx.
     */
    public final void paintPagedList(Graphics g)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, x, 20);
        // Both rows are drawn plain first, then the row at selection is drawn again as the
        // highlighted one, so selection is expected to be 0 or 1.
        for(int i = 0; i < 2; i++)
        {
            paintBar(g, cy - 40 + i * 43, 10);
            assets.drawText(g, game.labels[i + 1], cx - (game.labels[i + 1].length * 8) / 2, cy - 33 + i * 43, 20, 1);
        }

        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 2, -6, 1);
        paintSoftkey(g, 3, -7, 1);
        paintHighlightBar(g, (cy - 40 + game.selection * 43) - 2, 10);
        paintBar(g, cy - 40 + game.selection * 43, 10);
        paintBarMarkers(g, cy - 40 + game.selection * 43, 10);
        assets.drawText(g, game.labels[game.selection + 1], cx - (game.labels[game.selection + 1].length * 8) / 2, cy - 33 + game.selection * 43, 20, 1);
        if(game.popupVisible)
        {
            // The box is 142 square with its top at cy - 71, so it is centred on cy. The softkey
            // strip is cleared again so that only the right softkey shows while the popup is open.
            paintPopupBox(g, cy - 71, 142, 142);
            SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
            paintSoftkey(g, 3, -7, 1);
            // visibleLines is taken from the last page's size and used to centre the block. With
            // 10 lines at 7 per page it is 3 and the first line is placed at cy - 21. When
            // lineCount is a multiple of the page size, it is the full page size.
            int visibleLines = game.lineCount % game.linesPerPage > 0 ? game.lineCount % game.linesPerPage : game.linesPerPage;
            // This is the number of lines on the current page: linesPerPage, except on the last
            // page, which gets lineCount % linesPerPage, or a full page when that remainder is 0.
            // Example: 17 lines at 7 per page give 7, 7 and 3. The same expression recurs in every
            // paged loop in this class and relies on pageCount matching lineCount.
            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, cy - (visibleLines * 14) / 2 + i * 14, 3, 1);

        }
        game.paintPending = false;
    }

    /**
     * Paints the settings screen: a titled bar with labels[3], a box, the setting names from
     * game.lines, the current sound choice, the level number, and arrows beside the selected row.
     * hasThirdSetting picks the geometry: a 162-high box with top = 81 - 21 = 60, or a 138-high
     * box with top = 69 - 33 = 36. Rows are placed at cy - top plus multiples of 36 or 43.
     */
    public final void paintSettingsBox(Graphics g)
    {
        if(!game.paintPending)
            return;
        int boxHeight = game.hasThirdSetting ? 162 : 138;
        int top = boxHeight / 2 - (game.hasThirdSetting ? 21 : 33);
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        paintHighlightBar(g, (y + 15) - 2, 7);
        paintBar(g, y + 15, 7);
        paintBarMarkers(g, y + 15, 7);
        assets.drawText(g, game.labels[3], cx - (game.labels[3].length * 8) / 2, y + 20, 20, 1);
        paintPopupBox(g, cy - boxHeight / 2, 140, boxHeight);
        // Without the third setting, only two names are drawn: lines[1] at cy - 36 and lines[3] at
        // cy + 7, 43 pixels lower, with lines[2] skipped. With it, lines[1] to lines[3] are drawn
        // 36 pixels apart from cy - 60.
        for(int i = 0; i < (game.hasThirdSetting ? 3 : 2); i++)
            if(game.hasThirdSetting)
                assets.drawText(g, game.lines[i + 1], cx - (game.lines[i + 1].length * 8) / 2, cy - top + i * 36, 20, 1);
            else
            if(i < 1)
                assets.drawText(g, game.lines[i + 1], cx - (game.lines[i + 1].length * 8) / 2, cy - top + i * 36, 20, 1);
            else
            if(i > 0)
                assets.drawText(g, game.lines[i + 2], cx - (game.lines[i + 2].length * 8) / 2, cy - top + i * 43, 20, 1);

        // soundMode picks lines[5] or lines[6], and handleSettingsKey keeps it in 0..1. Without
        // the third setting the value sits at cy - 20, 16 pixels below the first name.
        assets.drawText(g, game.lines[5 + game.soundMode], cx - (game.lines[5 + game.soundMode].length * 8) / 2, cy - (top - 16), 20, 1);
        // levelSetting is shown one-based, so 0..2 reads as 1..3. It lands at cy + 23 without the
        // third setting and at cy + 35 with it.
        assets.drawString(g, (new StringBuffer()).append(1 + game.levelSetting).toString(), cx - 4, (cy - (top - (game.hasThirdSetting ? 88 : 52))) + 7, 20, 1, 0);
        // The arrows sit 16 pixels either side of cx on the selected row, 43 pixels per step.
        // Without the third setting, selection 0 puts them at cy - 20 beside the sound value and
        // selection 1 at cy + 23 beside the level.
        SpriteRenderer.drawImage(g, assets.images[3], (cx - 16) - assets.images[3].getWidth(), cy - (top - 16 - game.selection * 43), 20);
        SpriteRenderer.drawImage(g, assets.images[4], cx + 16, cy - (top - 16 - game.selection * 43), 20);
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 2, -6, 1);
        game.paintPending = false;
    }

    /**
     * Paints a two-row menu at cy - 34 and cy with labels[1] and labels[2], highlighting the
     * selected row. The left softkey shows label 3. The right softkey shows label 7 when
     * fromNewGame is set and label 4 otherwise; handleOptionsKey's back key uses the same flag to
     * choose state 4 over state 6.
     */
    public final void paintOptionsMenu(Graphics g)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, x, 20);
        for(int i = 0; i < 2; i++)
            paintBar(g, cy - 34 + i * 34, 10);

        paintHighlightBar(g, (cy - 34 + game.selection * 34) - 2, 10);
        paintBar(g, cy - 34 + game.selection * 34, 10);
        paintBarMarkers(g, cy - 34 + game.selection * 34, 10);
        for(int j = 0; j < 2; j++)
            assets.drawText(g, game.labels[1 + j], cx - (game.labels[1 + j].length * 8) / 2, cy - 29 + j * 34, 20, 1);

        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 3, -6, 1);
        if(game.fromNewGame)
            paintSoftkey(g, 7, -7, 1);
        else
            paintSoftkey(g, 4, -7, 1);
        game.paintPending = false;
    }

    /**
     * Paints five rows from cy - 84, 34 pixels apart, with labels[3] to labels[7], and highlights
     * the row at selection. selection must lie in 0..4 for the highlight to land on a bar, which
     * is the range handleHelpMenuKey clamps it to.
     */
    public final void paintFiveItemMenu(Graphics g)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        for(int i = 0; i < 5; i++)
            paintBar(g, cy - 84 + i * 34, 9);

        paintHighlightBar(g, (cy - 84 + game.selection * 34) - 2, 9);
        paintBar(g, cy - 84 + game.selection * 34, 9);
        paintBarMarkers(g, cy - 84 + game.selection * 34, 9);
        for(int j = 0; j < 5; j++)
            assets.drawText(g, game.labels[j + 3], cx - (game.labels[j + 3].length * 8) / 2, cy - 79 + j * 34, 20, 1);

        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 3, -6, 1);
        paintSoftkey(g, 4, -7, 1);
        game.paintPending = false;
    }

    /**
     * Paints a text page inside the titled frame, with text starting at cx - 79. With more than
     * one page, lines run top-down from y 73 at lineHeights[1] + 2 spacing, with an 'n/m' counter
     * and arrows at cy + 80. With one page, the lines are centred vertically at 14-pixel spacing.
     */
    public final void paintTextPage(Graphics g, int titleIndex)
    {
        if(!game.paintPending)
            return;
        paintTitledFrame(g, 200, 200, titleIndex);
        if(game.pageCount > 1)
        {
            for(int j = 0; j < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); j++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + j], cx - 79, 68 + j * (assets.lineHeights[1] + 2) + 5, 20, 1);

            assets.drawString(g, (new StringBuffer()).append(game.currentPage + 1).append("/").append(game.pageCount).toString(), cx, cy + 80, 3, 1, 0);
            // The arrows test optionIndex, not currentPage. The paging key handlers copy
            // optionIndex into currentPage on every key, which keeps the two equal. Example: with
            // 3 pages, page 0 shows only image 4 on the right and page 2 only image 3 on the left.
            if(game.optionIndex < game.pageCount - 1)
                SpriteRenderer.drawImage(g, assets.images[4], cx + 25, cy + 80, 3);
            if(game.optionIndex > 0)
                SpriteRenderer.drawImage(g, assets.images[3], cx - 25, cy + 80, 3);
        } else
        {
            // Single-page case: the block is centred around cy, so 5 lines start at cy - 35.
            int visibleLines = game.lineCount % game.linesPerPage > 0 ? game.lineCount % game.linesPerPage : game.linesPerPage;
            for(int j = 0; j < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); j++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + j], cx - 79, cy - (visibleLines * 14) / 2 + j * 14, 20, 1);

        }
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 4, -7, 1);
        game.paintPending = false;
    }

    /**
     * Same paging layout as paintTextPage, with three differences. The title comes from
     * game.titleText, the lines are centred on cx (anchor 17 when paged, 3 on a single page), and
     * the right softkey shows label 2.
     */
    public final void paintTitledTextPage(Graphics g)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        paintHighlightBar(g, (y + 15) - 2, 9);
        paintBar(g, y + 15, 9);
        paintBarMarkers(g, y + 15, 9);
        paintPopupBox(g, cy - 100, 200, 200);
        assets.drawText(g, game.titleText, cx - (game.titleText.length * 8) / 2, y + 20, 20, 1);
        if(game.pageCount > 1)
        {
            for(int j = 0; j < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); j++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + j], cx, 68 + j * (assets.lineHeights[1] + 2) + 5, 17, 1);

            assets.drawString(g, (new StringBuffer()).append(game.currentPage + 1).append("/").append(game.pageCount).toString(), cx, cy + 80, 3, 1, 0);
            if(game.optionIndex < game.pageCount - 1)
                SpriteRenderer.drawImage(g, assets.images[4], cx + 25, cy + 80, 3);
            if(game.optionIndex > 0)
                SpriteRenderer.drawImage(g, assets.images[3], cx - 25, cy + 80, 3);
        } else
        {
            int visibleLines = game.lineCount % game.linesPerPage > 0 ? game.lineCount % game.linesPerPage : game.linesPerPage;
            for(int j = 0; j < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); j++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + j], cx, cy - (visibleLines * 14) / 2 + j * 14, 3, 1);

        }
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 2, -7, 1);
        game.paintPending = false;
    }

    /**
     * Paints the three save slots in a 128-pixel box under a bar titled labels[titleIndex], 22
     * pixels apart from cy - 22. A used slot, one whose right is not 100, shows 'top.left' from
     * its Bounds, and an empty slot shows labels[8]. The highlight is a 106 by 15 rectangle at cy
     * - 29 + 22 * selection, straddling the centred text of that row.
     */
    public final void paintSlotMenu(Graphics g, int titleIndex)
    {
        if(!game.paintPending)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        paintHighlightBar(g, (y + 15) - 2, 7);
        paintBar(g, y + 15, 7);
        paintBarMarkers(g, y + 15, 7);
        assets.drawText(g, game.labels[titleIndex], cx - (game.labels[titleIndex].length * 8) / 2, y + 20, 20, 1);
        paintPopupBox(g, cy - 64, 128, 128);
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 3, -7, 1);
        // The left softkey appears only when at least one slot is in use according to isSlotUsed.
        // The right softkey is always shown.
        if(game.isSlotUsed(0) || game.isSlotUsed(1) || game.isSlotUsed(2))
            paintSoftkey(g, 2, -6, 1);
        SpriteRenderer.fillRect(g, cx - 53, cy - 29 + game.selection * 22, 106, 15, 3539199);
        for(int j = 0; j < 3; j++)
            if(game.saveSlots[j].right != 100)
                assets.drawString(g, (new StringBuffer()).append(game.saveSlots[j].top).append(".").append(game.saveSlots[j].left).toString(), cx, cy - 22 + j * 22, 3, 1, 0);
            else
                assets.drawText(g, game.labels[8], cx - (game.labels[8].length * 8) / 2, cy - 22 + j * 22, 6, 1);

        game.paintPending = false;
    }

    /**
     * Paints story text. State 25 uses image 12 as the header, state 61 uses image 157 on the good
     * ending, and the bad ending shows image 158 alone. While typing is set, each call adds one
     * character and moves to the next line when a line is done. Once the page's last line
     * finishes, it clears typing and raises redrawAll, and later calls draw the whole page at
     * once. Unlike most paint methods here, it does not check paintPending.
     */
    public final void paintStoryText(Graphics g)
    {
        // textTop places the text below the header image plus one box-corner height plus 5 pixels.
        // Lines are then drawn 20 pixels higher than that. For example, a 100-pixel header and a
        // 9-pixel corner give 114, and the first line lands at 94.
        int textTop = 0;
        // && binds tighter than ||, so this reads: state 25, or state 61 with goodEnding. The bad
        // ending has no text area and leaves textTop at 0.
        if(game.state == 25 || game.state == 61 && game.goodEnding)
            textTop = game.state == 25 ? assets.images[12].getHeight() + assets.images[153].getHeight() + 5 : assets.images[157].getHeight() + assets.images[153].getHeight() + 5;
        // The background, header and box are repainted only on redrawAll. During typing,
        // characters from earlier calls therefore stay on screen while each call adds one more.
        if(game.redrawAll)
        {
            SpriteRenderer.fillRect(g, x, y, w, h, 0);
            if(game.state == 25)
            {
                SpriteRenderer.drawImage(g, assets.images[12], x, y, 20);
                paintPopupBox(g, assets.images[12].getHeight() - 20, w, h - assets.images[12].getHeight());
            }
            if(game.state == 61 && game.goodEnding)
            {
                SpriteRenderer.drawImage(g, assets.images[157], x, y, 20);
                paintPopupBox(g, assets.images[157].getHeight() - 20, w, h - assets.images[157].getHeight());
            } else
            if(game.state == 61 && !game.goodEnding)
            {
                SpriteRenderer.drawImage(g, assets.images[158], x, y, 20);
                paintSoftkey(g, 2, -6, 1);
            }
            game.redrawAll = false;
        }
        if(game.state == 25 || game.state == 61 && game.goodEnding)
        {
            paintSoftkey(g, 5, -6, 1);
            game.drawLabel(g, 2, cx, scrH - 4, 33, 1);
            // Once typing is done, the whole current page is redrawn each call at 14-pixel
            // spacing, in the same column the typed characters use: the view left plus image 153's
            // width plus 5.
            if(!typing)
            {
                for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                    assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], x + assets.images[153].getWidth() + 5, textTop + i * 14 - 20, 20, 1);

                return;
            }
            // Typewriter effect: one more character of the current line per frame.
            game.typingLine = game.lines[game.currentPage * game.linesPerPage + lineIndex];
            // drawTypedChar receives both the byte and its index within the line. Typed lines are
            // spaced lineHeights[1] + 2 apart, while the finished page is spaced 14 apart.
            assets.drawTypedChar(g, game.typingLine[charIndex], x + assets.images[153].getWidth() + 5, textTop + lineIndex * (assets.lineHeights[1] + 2) - 20, 20, 1, charIndex);
            // charIndex keeps growing until it reaches the line length. With a 3-byte line, three
            // calls draw bytes 0, 1 and 2 and leave charIndex at 3, which triggers the line change
            // below.
            if(charIndex <= game.typingLine.length)
                charIndex++;
            // End of the page: on a full page the last line is linesPerPage - 1, and on the final
            // page it is lineCount % linesPerPage - 1. Finishing it resets the cursor, clears
            // typing and raises redrawAll, so the next call draws the page whole.
            if(lineIndex >= (game.currentPage != game.pageCount - 1 ? game.linesPerPage - 1 : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage - 1 : game.lineCount % game.linesPerPage - 1) && charIndex >= game.typingLine.length)
            {
                lineIndex = 0;
                charIndex = 0;
                game.redrawAll = true;
                typing = false;
            }
            // Otherwise a finished line moves the cursor to the start of the next line. After the
            // reset above, charIndex is 0, so for a non-empty line this test does not also fire in
            // the same call.
            if(lineIndex < (game.currentPage != game.pageCount - 1 ? game.linesPerPage - 1 : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage - 1 : game.lineCount % game.linesPerPage) && charIndex >= game.typingLine.length)
            {
                lineIndex++;
                charIndex = 0;
            }
        }
    }

    /**
     * Wraps text resource textId into a 158 by 158 area with font 1 and counts pages of pageLines
     * lines. It does not store pageLines in game.linesPerPage, which paintStoryText's loops divide
     * by, so that field must already hold the same size.
     */
    public final void prepareStoryText(int pageLines, int textId)
    {
        game.text = game.getText(textId);
        assets.setDelimiter(';');
        game.lines = assets.wrap(game.text, 158, 158, assets.fonts[1], assets.lineHeights[1], 2);
        game.lineCount = game.lines.length;
        game.pageCount = assets.countPages(pageLines);
    }

    /**
     * Shared frame for titled pages: clears the view, draws the background, puts a highlighted bar
     * at y + 15 with labels[titleIndex] on it, and draws a box of the given size centred on cy.
     */
    private void paintTitledFrame(Graphics g, int width, int height, int titleIndex)
    {
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, y, 20);
        paintHighlightBar(g, (y + 15) - 2, 9);
        paintBar(g, y + 15, 9);
        paintBarMarkers(g, y + 15, 9);
        assets.drawText(g, game.labels[titleIndex], cx - (game.labels[titleIndex].length * 8) / 2, y + 20, 20, 1);
        paintPopupBox(g, cy - height / 2, width, height);
    }

    /**
     * Loads label labelId into renderer slot 0 and draws it in a bottom corner: -6 puts it at x 2
     * with anchor 36, and -7 at scrW - 2 with anchor 40. Any other softkey value loads the label
     * but draws nothing. Each call reuses slot 0.
     */
    public final void paintSoftkey(Graphics g, int labelId, int softkey, int font)
    {
        assets.loadLabel(labelId, 0);
        byte label[] = assets.getLabel(0);
        if(softkey == -6)
            assets.drawText(g, label, 2, scrH - 4, 36, font);
        else
        if(softkey == -7)
            assets.drawText(g, label, scrW - 2, scrH - 4, 40, font);
    }

    /**
     * Draws a horizontally centred bar of len middle tiles, 11 pixels each, between two cap
     * images. Example: caps 10 pixels wide, len 10 and a 240-pixel screen give a 130-pixel bar
     * with left = 55, tiles at 65, 76 and so on up to 164, and the right cap at 175. The tiles and
     * right cap are drawn 2 pixels lower than the left cap.
     */
    private void paintBar(Graphics g, int barY, int len)
    {
        int left = (scrW - (assets.images[13].getWidth() + assets.images[15].getWidth() + len * 11)) / 2;
        int middle = left + assets.images[13].getWidth();
        int right = left + assets.images[13].getWidth() + len * 11;
        int middleY = barY + 2;
        SpriteRenderer.drawImage(g, assets.images[13], left, barY, 20);
        for(int k = 0; k < len; k++)
            SpriteRenderer.drawImage(g, assets.images[14], middle + k * 11, middleY, 20);

        SpriteRenderer.drawImage(g, assets.images[15], right, middleY, 20);
    }

    /**
     * Same layout as paintBar using slots 16, 17 and 18. Callers pass the row's y minus 2, so the
     * highlight sits 2 pixels above the plain bar drawn after it.
     */
    private void paintHighlightBar(Graphics g, int barY, int len)
    {
        int left = (scrW - (assets.images[16].getWidth() + assets.images[18].getWidth() + len * 11)) / 2;
        int middle = left + assets.images[16].getWidth();
        int right = left + assets.images[16].getWidth() + len * 11;
        int middleY = barY + 2;
        SpriteRenderer.drawImage(g, assets.images[16], left, barY, 20);
        for(int k = 0; k < len; k++)
            SpriteRenderer.drawImage(g, assets.images[17], middle + k * 11, middleY, 20);

        SpriteRenderer.drawImage(g, assets.images[18], right, middleY, 20);
    }

    /**
     * Places marker images 19 and 20 on the two ends of the highlight bar. leftX is the bar's left
     * edge minus half a marker width. rightX is cx plus half the bar width minus that same half
     * marker. The vertical offset uses half of image 19's width, plus 4.
     */
    private void paintBarMarkers(Graphics g, int barY, int len)
    {
        int leftX = (scrW - (assets.images[16].getWidth() + assets.images[18].getWidth() + len * 11)) / 2 - assets.images[19].getWidth() / 2;
        int rightX = (cx + (assets.images[16].getWidth() + assets.images[18].getWidth() + len * 11) / 2) - assets.images[19].getWidth() / 2;
        int markerY = barY - assets.images[19].getWidth() / 2 + 4;
        SpriteRenderer.drawImage(g, assets.images[19], leftX, markerY, 20);
        SpriteRenderer.drawImage(g, assets.images[20], rightX, markerY, 20);
    }

    /**
     * Draws a framed box centred horizontally with its top at top: four corner images from slots
     * 153 to 156, nine nested border lines along each edge, then an interior filled 9 pixels in.
     * Callers centre it vertically by passing cy minus half the height.
     */
    public final void paintPopupBox(Graphics g, int top, int width, int height)
    {
        int leftX = (scrW - width) / 2;
        int rightX = (leftX + width) - assets.images[154].getWidth();
        int topY = top + assets.images[154].getHeight();
        int bottomY = (top + height) - assets.images[155].getHeight();
        SpriteRenderer.drawImage(g, assets.images[153], leftX, top, 20);
        SpriteRenderer.drawImage(g, assets.images[154], rightX, top, 20);
        SpriteRenderer.drawImage(g, assets.images[155], leftX, bottomY, 20);
        SpriteRenderer.drawImage(g, assets.images[156], rightX, bottomY, 20);
        for(int l = 0; l < 2; l++)
        {
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + l * (height - 1), leftX + (width - assets.images[154].getWidth()), top + l * (height - 1), 3808531);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 1 + l * (height - 3), leftX + (width - assets.images[154].getWidth()), top + 1 + l * (height - 3), 9851195);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 2 + l * (height - 5), leftX + (width - assets.images[154].getWidth()), top + 2 + l * (height - 5), 8931373);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 3 + l * (height - 7), leftX + (width - assets.images[154].getWidth()), top + 3 + l * (height - 7), 7682599);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 4 + l * (height - 9), leftX + (width - assets.images[154].getWidth()), top + 4 + l * (height - 9), 8931373);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 5 + l * (height - 11), leftX + (width - assets.images[154].getWidth()), top + 5 + l * (height - 11), 7682599);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 6 + l * (height - 13), leftX + (width - assets.images[154].getWidth()), top + 6 + l * (height - 13), 8931373);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 7 + l * (height - 15), leftX + (width - assets.images[154].getWidth()), top + 7 + l * (height - 15), 7682599);
            SpriteRenderer.drawLine(g, leftX + assets.images[154].getWidth(), top + 8 + l * (height - 17), leftX + (width - assets.images[154].getWidth()), top + 8 + l * (height - 17), 3808531);
        }

        // The sides mirror the same way: line k sits at leftX + k and at leftX + width - 1 - k.
        // Each runs from the bottom of the top corner for the height minus two corner heights.
        for(int side = 0; side < 2; side++)
        {
            SpriteRenderer.drawLine(g, leftX + side * (width - 1), topY, leftX + side * (width - 1), topY + (height - assets.images[154].getHeight() * 2), 3808531);
            SpriteRenderer.drawLine(g, leftX + 1 + side * (width - 3), topY, leftX + 1 + side * (width - 3), topY + (height - assets.images[154].getHeight() * 2), 9851195);
            SpriteRenderer.drawLine(g, leftX + 2 + side * (width - 5), topY, leftX + 2 + side * (width - 5), topY + (height - assets.images[154].getHeight() * 2), 8931373);
            SpriteRenderer.drawLine(g, leftX + 3 + side * (width - 7), topY, leftX + 3 + side * (width - 7), topY + (height - assets.images[154].getHeight() * 2), 7682599);
            SpriteRenderer.drawLine(g, leftX + 4 + side * (width - 9), topY, leftX + 4 + side * (width - 9), topY + (height - assets.images[154].getHeight() * 2), 8931373);
            SpriteRenderer.drawLine(g, leftX + 5 + side * (width - 11), topY, leftX + 5 + side * (width - 11), topY + (height - assets.images[154].getHeight() * 2), 7682599);
            SpriteRenderer.drawLine(g, leftX + 6 + side * (width - 13), topY, leftX + 6 + side * (width - 13), topY + (height - assets.images[154].getHeight() * 2), 8931373);
            SpriteRenderer.drawLine(g, leftX + 7 + side * (width - 15), topY, leftX + 7 + side * (width - 15), topY + (height - assets.images[154].getHeight() * 2), 7682599);
            SpriteRenderer.drawLine(g, leftX + 8 + side * (width - 17), topY, leftX + 8 + side * (width - 17), topY + (height - assets.images[154].getHeight() * 2), 3808531);
        }

        // The fill starts 9 pixels in, just inside the nine border lines, and is 18 pixels smaller
        // than the box in each direction.
        SpriteRenderer.fillRect(g, leftX + 9, top + 9, width - 18, height - 18, 16777215);
    }

    /**
     * Handles the startup choice. Left and right step optionIndex through 0..1 with wrap-around. A
     * confirm key stores the value as soundMode, enters state 5, restarts the menu music, saves
     * settings and starts sound 0. moveValueLeft and moveValueRight react only to their own key
     * codes, so calling them before the switch never moves the value on a confirm key.
     */
    public final void handleStartPopupKey(int key)
    {
        moveValueLeft(key, 1, true);
        moveValueRight(key, 1, true);
        switch(key)
        {
        case -6:
        case -5:
        case 53:
            // optionIndex is written to soundMode and then reset to 0, so the next screen that
            // borrows optionIndex starts from 0.
            game.soundMode = game.optionIndex;
            game.optionIndex = 0;
            game.state = 5;
            game.paintPending = true;
            // In this class, every playMusic call is preceded by this same initEffect and
            // runEffect pair with the same arguments.
            assets.initEffect(w, h, 1, -1000);
            assets.runEffect(0, 8000, 1);
            game.playMusic(game.soundMode, "MENU_ABOUT", 0);
            game.redrawAll = true;
            game.loadTexts(true, 0);
            game.saveSettings();
            game.startSound(0, true);
            break;

        default:
            break;
        }
    }

    /**
     * Only KEY_NUM5 (53) leaves this screen. It selects the first entry, enters state 6, loads
     * texts, calls freeImages(10, 2), raises paintPending and resets the screen. Every other key
     * is ignored.
     */
    public final void handleConfirmKey(int key)
    {
        switch(key)
        {
        case 53:
            game.selection = 0;
            game.state = 6;
            game.loadTexts(true, 0);
            assets.freeImages(10, 2);
            game.paintPending = true;
            game.resetScreen();
            break;

        default:
            break;
        }
    }

    /**
     * Moves the main-menu selection without wrap-around, clamped to 0..5 with the extra item or
     * 0..4 without, and marks the list for a full repaint on every key. The back keys -7 and -8
     * only close the popup. A confirm key maps the row to a state: 0 to 7, 1 to 37, 2 to 28, 3 to
     * 38, 4 to 39 with the extra item or 62 without, and 5 to 62. Every target except states 7 and
     * 39 also loads texts.
     */
    public final void handleMainMenuKey(int key)
    {
        if(game.hasExtraMenuItem)
        {
            moveSelectionUp(key, 5, false);
            moveSelectionDown(key, 5, false);
            game.redrawAll = true;
        } else
        {
            moveSelectionUp(key, 4, false);
            moveSelectionDown(key, 4, false);
            game.redrawAll = true;
        }
        switch(key)
        {
        case -8:
        case -7:
            if(game.popupVisible)
            {
                game.redrawAll = true;
                game.popupVisible = false;
            }
            break;

        case -6:
        case -5:
        case 53:
            switch(game.selection)
            {
            case 0:
                // The next screen starts on entry 1 when any save slot is in use, otherwise on
                // entry 0.
                if(!game.isSlotUsed(0) && !game.isSlotUsed(1) && !game.isSlotUsed(2))
                    game.selection = 0;
                else
                    game.selection = 1;
                game.redrawAll = true;
                game.state = 7;
                return;

            case 1:
                game.selection = 0;
                game.state = 37;
                game.redrawAll = true;
                game.loadTexts(true, 0);
                return;

            case 2:
                game.selection = 0;
                game.state = 28;
                game.redrawAll = true;
                game.loadTexts(true, 0);
                return;

            case 3:
                game.state = 38;
                game.loadTexts(true, 0);
                return;

            // Row 4 is a separate entry only with the extra item. Without it, row 4 is the entry
            // that shows labels[7], so it goes to state 62, as row 5 does in the six-row layout.
            case 4:
                game.selection = 0;
                if(game.hasExtraMenuItem)
                {
                    game.state = 39;
                    return;
                }
                game.state = 62;
                game.redrawAll = true;
                game.loadTexts(true, 0);
                return;

            case 5:
                game.state = 62;
                game.redrawAll = true;
                game.loadTexts(true, 0);
                break;

            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Handles a two-entry screen with selection clamped to 0..1. Back closes the popup if it is
     * open, otherwise returns to state 6. Entry 0 starts the opening story: it loads the opening
     * image into slot 12 if absent, enters state 25 with text set 7, and sets fromNewGame, which
     * handleStoryKey later uses to continue to state 28. Entry 1 closes the popup, opens it, or
     * enters state 57 with continueGame set.
     */
    public final void handleNewGameKey(int key)
    {
        moveSelectionUp(key, 1, false);
        moveSelectionDown(key, 1, false);
        switch(key)
        {
        case -8:
        case -7:
            if(!game.popupVisible)
            {
                game.redrawAll = true;
                game.state = 6;
                game.selection = 0;
                return;
            }
            game.redrawAll = true;
            game.popupVisible = false;
            break;

        case -6:
        case -5:
        case 53:
            switch(game.selection)
            {
            case 0:
                if(assets.images[12] == null)
                    game.loadImage("opening", 12);
                game.state = 25;
                game.loadTexts(true, 7);
                game.selection = 0;
                game.continueGame = false;
                game.redrawAll = true;
                game.fromNewGame = true;
                return;

            case 1:
                // With no slot in use, this entry shows a popup with text 12 in seven-line pages
                // instead of going on, and a further confirm closes it. With any slot in use, it
                // goes to state 57.
                if(!game.popupVisible)
                {
                    if(!game.isSlotUsed(0) && !game.isSlotUsed(1) && !game.isSlotUsed(2))
                    {
                        game.popupVisible = true;
                        game.redrawAll = true;
                        loadPagedText(12);
                        return;
                    }
                    game.redrawAll = true;
                    game.continueGame = true;
                    game.state = 57;
                    game.loadTexts(true, 0);
                    game.selection = 0;
                    return;
                }
                game.popupVisible = false;
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Handles keys on the story screens. -6 leaves at once: from state 25 it goes to state 28 only
     * when fromNewGame is set, and from any other state it returns to state 6, resets the
     * typewriter and drops the ending images. -5 or KEY_NUM5 first finishes the current page if it
     * is still typing. A further press turns the page, or on the last page leaves the same way as
     * -6.
     */
    public final void handleStoryKey(int key)
    {
        switch(key)
        {
        case -6:
            typing = true;
            game.redrawAll = true;
            game.selection = 0;
            game.optionIndex = 0;
            // From state 25 without fromNewGame, the state is kept and only typing, redrawAll,
            // selection and optionIndex are reset.
            if(game.state == 25)
            {
                if(game.fromNewGame)
                {
                    game.state = 28;
                    game.selection = 0;
                    game.optionIndex = 0;
                    game.redrawAll = true;
                    game.loadTexts(true, 0);
                }
            } else
            {
                game.paintPending = true;
                game.redrawAll = true;
                typing = true;
                lineIndex = 0;
                charIndex = 0;
                game.state = 6;
                game.loadTexts(true, 0);
                game.selection = 0;
                game.optionIndex = 0;
                // The ending images in slots 157 and 158 are dropped together, but only slot 157
                // is tested.
                if(assets.images[157] != null)
                {
                    assets.images[157] = null;
                    assets.images[158] = null;
                }
            }
            game.resetScreen();
            break;

        case -5:
        case 53:
            // The first confirm only clears typing. paintStoryText then draws the whole page, and
            // the page turns on the next press.
            if(typing)
            {
                typing = false;
                return;
            }
            // On the last page, currentPage goes back to 0 before leaving, so the next story shown
            // starts at its first page.
            if(game.currentPage == game.pageCount - 1)
            {
                game.currentPage = 0;
                typing = true;
                game.redrawAll = true;
                if(game.state == 25)
                {
                    if(game.fromNewGame)
                    {
                        game.state = 28;
                        game.selection = 0;
                        game.optionIndex = 0;
                        game.redrawAll = true;
                        game.loadTexts(true, 0);
                    }
                    game.selection = 0;
                    game.optionIndex = 0;
                } else
                {
                    game.paintPending = true;
                    game.redrawAll = true;
                    typing = true;
                    lineIndex = 0;
                    charIndex = 0;
                    game.state = 6;
                    game.loadTexts(true, 0);
                    game.selection = 0;
                    game.optionIndex = 0;
                    if(assets.images[157] != null)
                    {
                        assets.images[157] = null;
                        assets.images[158] = null;
                    }
                }
                game.resetScreen();
            } else
            {
                game.redrawAll = true;
                typing = true;
                game.currentPage++;
            }
            // The typewriter cursor is reset on every page turn or exit, so typing restarts at the
            // first character.
            lineIndex = 0;
            charIndex = 0;
            return;

        default:
            break;
        }
    }

    /**
     * Handles the settings screen. Up and down pick row 0 or 1 without wrap. Without the third
     * setting, left and right edit soundMode (0..1) on row 0 or levelSetting (0..2) on row 1, both
     * with wrap-around. Confirm leads to state 6 with selection 1 outside a game, or to state 9
     * with selection 3 and the in-game music inside one.
     */
    public final void handleSettingsKey(int key)
    {
        moveSelectionUp(key, 1, false);
        moveSelectionDown(key, 1, false);
        // With hasThirdSetting set, no value is changed here and only the row moves.
        if(!game.hasThirdSetting)
        {
            if(game.selection == 0)
            {
                // optionIndex is borrowed as the working value: loaded from the setting, stepped
                // by the move helpers, then written back. Example: levelSetting 2 with a right
                // press becomes 3 and wraps to 0.
                game.optionIndex = game.soundMode;
                moveValueLeft(key, 1, true);
                moveValueRight(key, 1, true);
                game.soundMode = game.optionIndex;
            } else
            {
                game.optionIndex = game.levelSetting;
                moveValueLeft(key, 2, true);
                moveValueRight(key, 2, true);
                game.levelSetting = game.optionIndex;
            }
        }
        switch(key)
        {
        case -6:
        case -5:
        case 53:
            // Only the path taken outside a game calls saveSettings before leaving.
            if(!game.inGame)
            {
                game.saveSettings();
                game.state = 6;
                game.selection = 1;
                game.optionIndex = 0;
                assets.initEffect(w, h, 1, -1000);
                assets.runEffect(0, 8000, 1);
                game.playMusic(game.soundMode, "MENU_ABOUT", 0);
                game.redrawAll = true;
                return;
            }
            game.redrawAll = true;
            game.state = 9;
            game.selection = 3;
            assets.initEffect(w, h, 1, -1000);
            assets.runEffect(0, 8000, 1);
            game.playMusic(game.soundMode, "GAME_TEXT", 0);
            game.loadTexts(true, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Handles a two-row options screen. Back leaves with selection 2: to state 4 (clearing
     * fromNewGame) or state 6 when not in a game, or to state 9 with the in-game music when in
     * one. Confirm opens state 30 for row 0, or state 31 with text set 13 for row 1, each with
     * selection and optionIndex reset.
     */
    public final void handleOptionsKey(int key)
    {
        moveSelectionUp(key, 1, false);
        moveSelectionDown(key, 1, false);
        switch(key)
        {
        case -8:
        case -7:
            if(!game.inGame)
            {
                if(game.fromNewGame)
                {
                    game.state = 4;
                    game.fromNewGame = false;
                } else
                {
                    game.state = 6;
                }
                game.redrawAll = true;
                game.selection = 2;
                assets.initEffect(w, h, 1, -1000);
                assets.runEffect(0, 8000, 1);
                game.playMusic(game.soundMode, "MENU_ABOUT", 0);
                game.loadTexts(true, 0);
                return;
            }
            game.redrawAll = true;
            game.state = 9;
            game.selection = 2;
            assets.initEffect(w, h, 1, -1000);
            assets.runEffect(0, 8000, 1);
            game.playMusic(game.soundMode, "GAME_TEXT", 0);
            game.loadTexts(true, 0);
            break;

        case -6:
        case -5:
        case 53:
            switch(game.selection)
            {
            case 0:
                game.state = 30;
                game.selection = 0;
                game.optionIndex = 0;
                game.redrawAll = true;
                return;

            case 1:
                game.state = 31;
                game.loadTexts(true, 13);
                game.selection = 0;
                game.optionIndex = 0;
                game.redrawAll = true;
                break;

            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Pages through help text. Left and right move optionIndex between 0 and pageCount - 1 without
     * wrap, and the result is copied into currentPage. Example with 3 pages: right presses from 0
     * give 1, 2, 2. Back returns to state 28 with selection 1.
     */
    public final void handleHelpPageKey(int key)
    {
        moveValueLeft(key, game.pageCount - 1, false);
        moveValueRight(key, game.pageCount - 1, false);
        // currentPage is overwritten on every key, including keys that do not move the page, so
        // any other change to currentPage on this screen is undone by the next key.
        game.currentPage = game.optionIndex;
        switch(key)
        {
        case -8:
        case -7:
            game.state = 28;
            game.selection = 1;
            game.redrawAll = true;
            break;

        default:
            break;
        }
    }

    /**
     * Five-entry menu with selection clamped to 0..4. Confirm opens state 32 + selection with text
     * set 8 + selection, so entries 0 to 4 map to states 32 to 36, with optionIndex reset to 0 for
     * paging. Back returns to state 28 with selection 0.
     */
    public final void handleHelpMenuKey(int key)
    {
        moveSelectionUp(key, 4, false);
        moveSelectionDown(key, 4, false);
        switch(key)
        {
        case -8:
        case -7:
            game.state = 28;
            game.redrawAll = true;
            game.selection = 0;
            break;

        case -6:
        case -5:
        case 53:
            switch(game.selection)
            {
            case 0:
                game.state = 32;
                game.optionIndex = 0;
                game.loadTexts(true, 8);
                game.redrawAll = true;
                return;

            case 1:
                game.state = 33;
                game.optionIndex = 0;
                game.loadTexts(true, 9);
                game.redrawAll = true;
                return;

            case 2:
                game.state = 34;
                game.optionIndex = 0;
                game.loadTexts(true, 10);
                game.redrawAll = true;
                return;

            case 3:
                game.state = 35;
                game.optionIndex = 0;
                game.loadTexts(true, 11);
                game.redrawAll = true;
                return;

            case 4:
                game.state = 36;
                game.optionIndex = 0;
                game.loadTexts(true, 12);
                game.redrawAll = true;
                break;

            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Same paging as handleHelpPageKey. Back returns to state 30 without touching selection, so
     * the menu reopens on the entry just read.
     */
    public final void handleHelpTopicKey(int key)
    {
        moveValueLeft(key, game.pageCount - 1, false);
        moveValueRight(key, game.pageCount - 1, false);
        game.currentPage = game.optionIndex;
        switch(key)
        {
        case -8:
        case -7:
            game.state = 30;
            game.redrawAll = true;
            break;

        default:
            break;
        }
    }

    /**
     * Same paging. Back restarts the menu music and returns to state 6 with texts reloaded.
     */
    public final void handleAboutKey(int key)
    {
        moveValueLeft(key, game.pageCount - 1, false);
        moveValueRight(key, game.pageCount - 1, false);
        game.currentPage = game.optionIndex;
        switch(key)
        {
        case -8:
        case -7:
            assets.initEffect(w, h, 1, -1000);
            assets.runEffect(0, 8000, 1);
            game.playMusic(game.soundMode, "MENU_ABOUT", 0);
            game.state = 6;
            game.loadTexts(true, 0);
            game.redrawAll = true;
            break;

        default:
            break;
        }
    }

    /**
     * Handles the save-slot list with selection clamped to 0..2. Back returns to state 7 with
     * selection 1, or to state 9 when in a game. In state 56, confirm picks the slot and enters
     * state 54, and preselects entry 1 with the popup shown when the slot is in use. In other
     * states, confirm enters state 4 only for a slot not marked empty and does nothing on an empty
     * one.
     */
    public final void handleSlotKey(int key)
    {
        moveSelectionUp(key, 2, false);
        moveSelectionDown(key, 2, false);
        switch(key)
        {
        case -8:
        case -7:
            if(!game.inGame)
            {
                game.state = 7;
                game.redrawAll = true;
                game.selection = 1;
                return;
            }
            game.state = 9;
            break;

        case -6:
        case -5:
        case 53:
            // selectedSlot is stored before selection is reused for the popup's entry, so the
            // chosen slot survives that change.
            if(game.state == 56)
            {
                game.state = 54;
                game.selectedSlot = game.selection;
                if(game.isSlotUsed(game.selectedSlot))
                {
                    game.selection = 1;
                    game.popupVisible = true;
                }
                game.loadTexts(true, 0);
                return;
            }
            if(game.saveSlots[game.selection].right != 100)
            {
                game.state = 4;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Back keys return to state 6 and confirm keys call midlet.quit(); all other keys are ignored.
     */
    public final void handleExitKey(int key)
    {
        switch(key)
        {
        case -8:
        case -7:
            game.state = 6;
            game.redrawAll = true;
            game.loadTexts(true, 0);
            break;

        case -6:
        case -5:
        case 53:
            game.midlet.quit();
            return;

        default:
            break;
        }
    }

    /**
     * Responds to -1 and KEY_NUM2 by decreasing selection. With wrap, going below 0 jumps to max;
     * without it, selection stays at 0. Example with max 4: from 0, wrap gives 4 and no wrap gives
     * 0. Other keys leave selection untouched, so it can safely be called for every key.
     */
    public final void moveSelectionUp(int key, int max, boolean wrap)
    {
        switch(key)
        {
        case -1:
        case 50:
            game.selection--;
            if(wrap)
            {
                if(game.selection < 0)
                {
                    game.selection = max;
                    return;
                }
                break;
            }
            if(game.selection < 0)
                game.selection = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Mirror of moveSelectionUp for -2 and KEY_NUM8: going above max wraps to 0 or clamps at max.
     * Example with max 1: from 1, wrap gives 0 and no wrap gives 1.
     */
    public final void moveSelectionDown(int key, int max, boolean wrap)
    {
        switch(key)
        {
        case -2:
        case 56:
            game.selection++;
            if(wrap)
            {
                if(game.selection > max)
                {
                    game.selection = 0;
                    return;
                }
                break;
            }
            if(game.selection > max)
                game.selection = max;
            break;

        default:
            break;
        }
    }

    /**
     * Moves optionIndex down on -3 and KEY_NUM4, wrapping to max or clamping at 0, as
     * moveSelectionUp does for selection.
     */
    private void moveValueLeft(int key, int max, boolean wrap)
    {
        switch(key)
        {
        case -3:
        case 52:
            game.optionIndex--;
            if(wrap)
            {
                if(game.optionIndex < 0)
                {
                    game.optionIndex = max;
                    return;
                }
                break;
            }
            if(game.optionIndex < 0)
                game.optionIndex = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Moves optionIndex up on -4 and KEY_NUM6, wrapping to 0 or clamping at max. The paging
     * handlers pass pageCount - 1, so a one-page text keeps optionIndex at 0.
     */
    private void moveValueRight(int key, int max, boolean wrap)
    {
        switch(key)
        {
        case -4:
        case 54:
            game.optionIndex++;
            if(wrap)
            {
                if(game.optionIndex > max)
                {
                    game.optionIndex = 0;
                    return;
                }
                break;
            }
            if(game.optionIndex > max)
                game.optionIndex = max;
            break;

        default:
            break;
        }
    }

    /**
     * Draws two outline rectangles and a filled interior at the given rectangle. The parameters x,
     * y, w and h hide the fields of the same names, so the cached view geometry is not used here.
     */
    public final void paintFrame(Graphics g, int x, int y, int w, int h)
    {
        SpriteRenderer.drawRect(g, x + 2, y + 2, w, h, 9125909);
        SpriteRenderer.drawRect(g, x + 3, y + 3, w - 2, h - 2, 14850663);
        SpriteRenderer.fillRect(g, x + 4, y + 4, w - 4, h - 4, 13946012);
    }

    /**
     * Fills the shared text fields for the dialog named by game.dialogType: label lists from
     * getTextList, a body in composedText, and its wrap through wrapText. Cases differ in which
     * lists they load and in the wrap area and page size. Types not listed leave every field as it
     * was.
     */
    public final void prepareShopText()
    {
        switch(game.dialogType)
        {
        // Type 0 wraps text 6 in font 1 into a 100 by 36 area, with all lines on one page.
        case 0:
            game.composedText = game.getText(6);
            wrapText(true, 100, 36, 0);
            return;

        case 1:
        case 11:
            game.labels = game.getTextList(20);
            // For type 1, the first five visits (visitCount 0 to 4) each get their own text, 1 +
            // visitCount, wrapped three lines per page. Type 11 and later visits only reload the
            // labels.
            if(game.dialogType == 1 && game.visitCount < 5)
            {
                game.currentPage = 0;
                game.composedText = game.getText(1 + game.visitCount);
                wrapText(false, 124, 48, 3);
                return;
            }
            break;

        case 2:
        {
            // The text is picked from ids starting at 7, offset by game.random(12).
            int tip = game.random(12);
            game.composedText = game.getText(7 + tip);
            wrapText(false, 124, 48, 3);
            return;
        }

        case 10:
        case 13:
            game.labels = game.getTextList(20);
            return;

        case 12:
            game.labels = game.getTextList(20);
            return;

        case 100:
        case 101:
        {
            game.labels = game.getTextList(20);
            game.secondaryLabels = game.getTextList(23);
            if(game.dialogType == 100)
            {
                for(int i = 0; i < 25; i++)
                    if(game.facilityIds[i] == -1)
                        return;

                return;
            }
            for(int i = 0; i < 24; i++)
                if(game.ownedIds[i] == -1)
                    return;

            return;
        }

        case 110:
        case 111:
        case 112:
        case 12200:
        {
            // items is the size of the list being browsed: stockCount for 110, player 0's property
            // count for 111, and 92 for 112 and 12200.
            int items;
            if(game.dialogType == 110)
                items = game.stockCount;
            else
            if(game.dialogType == 111)
                items = game.players[0].propertyCount;
            else
                items = 92;
            // Steps cursor back by one when it is at or past items.
            if(game.cursor >= items)
                game.cursor--;
            // selectedCount is zeroed before the tests below, so for type 112 the text 61 branch
            // is the one taken.
            game.selectedCount = 0;
            game.labels = game.getTextList(55);
            // An empty property list shows text 57 in a 164 by 112 area instead of the list.
            if(game.dialogType == 111 && game.players[0].propertyCount == 0)
            {
                game.composedText = game.getText(57);
                wrapText(false, 164, 112, 0);
                return;
            }
            if(game.dialogType == 112 && game.selectedCount == 0)
            {
                game.composedText = game.getText(61);
                wrapText(false, 164, 112, 0);
                return;
            }
            if(game.dialogType == 12200)
            {
                game.composedText = game.getText(98);
                wrapText(false, 164, 112, 0);
                return;
            }
            break;
        }

        case 113:
            game.labels = game.getTextList(65);
            game.secondaryLabels = game.getTextList(70);
            game.commandLabels = game.getTextList(81);
            // With an offer pending, only text 69 is wrapped. Otherwise text 66 is wrapped, and
            // title text 67 is wrapped separately into tertiaryLabels.
            if(game.hasOffer)
            {
                game.composedText = game.getText(69);
                wrapText(false, 124, 24, 0);
                return;
            }
            game.composedText = game.getText(66);
            wrapText(false, 124, 24, 0);
            game.titleText = game.getText(67);
            assets.setDelimiter(';');
            game.tertiaryLabels = assets.wrap(game.titleText, 124, 30, assets.fonts[0], assets.lineHeights[0], 2);
            // lineCount, linesPerPage and textOffset are recomputed from game.lines, which hold
            // the text 66 wrap, not tertiaryLabels. The offset is half the line block at 12 pixels
            // per line, less one line when there is one page.
            game.lineCount = game.lines.length;
            game.linesPerPage = game.lineCount;
            game.textOffset = ((game.linesPerPage - (game.pageCount > 1 ? 0 : 1)) * 12) / 2;
            return;

        case 114:
            game.composedText = game.getText(97);
            return;

        case 120:
        case 121:
            game.labels = game.getTextList(99);
            return;

        case 122:
            game.labels = game.getTextList(76);
            return;

        case 130:
        case 131:
            game.labels = game.getTextList(20);
            game.secondaryLabels = game.getTextList(80);
            return;

        case 1120:
            game.composedText = game.getText(60);
            wrapText(true, 124, 20, 0);
            return;

        case 1200:
        case 1210:
        case 1220:
            game.labels = game.getTextList(72);
            game.secondaryLabels = game.getTextList(80);
            game.commandLabels = game.getTextList(82);
            game.tertiaryLabels = game.getTextList(99);
            game.composedText = game.getText(74);
            wrapText(false, 124, 12, 0);
            return;

        case 12201:
            game.labels = game.getTextList(78);
            game.secondaryLabels = game.getTextList(95);
            game.commandLabels = game.getTextList(95);
            game.composedText = game.getText(77);
            // Copies four stats of the goods at itemCursor in player 0's items into itemStats, so
            // the dialog works from that item's values.
            for(int k = 0; k < 4; k++)
            {
                byte goodsId = game.players[0].items[game.itemCursor];
                game.itemStats[k] = game.goods[goodsId].stats[k];
            }

            wrapText(true, 124, 20, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Prepares the buy dialog for facility facilityIds[cursor]. If market.canApply(1, key) passes,
     * facilities 4 to 7 and 11 get text 51 and leave purchaseOk as it was, and the others get text
     * 50 and set purchaseOk. If it fails, text 97 is used when stats[0].value is below the key's
     * cost and text 52 otherwise, and purchaseOk is cleared.
     */
    public final void prepareBuyText()
    {
        game.labels = game.getTextList(55);
        game.commandLabels = game.getTextList(81);
        game.tertiaryLabels = game.getTextList(55);
        int temp = game.facilityIds[game.cursor];
        if(game.market.canApply(1, game.keys[temp]))
        {
            if(temp >= 4 && temp <= 7 || temp == 11)
            {
                game.composedText = game.getText(51);
                wrapText(false, 164, 36, 0);
            } else
            {
                game.composedText = game.getText(50);
                wrapText(false, 164, 36, 0);
                game.purchaseOk = true;
            }
        } else
        {
            if(game.stats[0].value < game.keys[temp].cost)
            {
                game.composedText = game.getText(97);
                wrapText(false, 164, 36, 0);
            } else
            {
                game.composedText = game.getText(52);
                wrapText(false, 164, 36, 0);
            }
            game.purchaseOk = false;
        }
    }

    /**
     * Chooses text 51 for facilities 4 to 7 and 11, the same group prepareBuyText treats
     * separately, or text 53 otherwise, and wraps it into a 124 by 65 area.
     */
    public final void prepareSellText()
    {
        game.labels = game.getTextList(55);
        game.commandLabels = game.getTextList(81);
        if(game.selectedFacility >= 4 && game.selectedFacility <= 7 || game.selectedFacility == 11)
            game.composedText = game.getText(51);
        else
            game.composedText = game.getText(53);
        wrapText(false, 124, 65, 0);
    }

    /**
     * Loads the command labels and wraps text 56 into a 124 by 69 area, with one page holding
     * every line.
     */
    public final void prepareNoticeText()
    {
        game.commandLabels = game.getTextList(81);
        game.composedText = game.getText(56);
        wrapText(false, 124, 69, 0);
    }

    /**
     * Wraps text 58 only while the location at player 0's place under cursor has a level below 6.
     * At level 6 or above, composedText and the wrapped lines keep whatever the previous dialog
     * left.
     */
    public final void prepareUpgradeText()
    {
        game.labels = game.getTextList(55);
        game.commandLabels = game.getTextList(81);
        game.tertiaryLabels = game.getTextList(99);
        if(game.locations[game.players[0].places[game.cursor]].level < 6)
        {
            game.composedText = game.getText(58);
            wrapText(false, 124, 36, 0);
        }
    }

    /**
     * Sets text 97 and the labels but does not wrap, so game.lines still holds the previous wrap
     * until a caller wraps composedText.
     */
    public final void prepareNoMoneyText()
    {
        game.composedText = game.getText(97);
        game.labels = game.getTextList(81);
    }

    /**
     * Prepares the item dialog by dialogStep. Step 0 in state 50 picks text 59 for unowned goods
     * the player can afford, 73 for owned goods when stats[0].value covers the owner's wealth, and
     * 97 otherwise; in any other state it uses 75. Step 1 runs only with purchaseOk in state 50
     * and picks 92 + random(2) for unowned goods, or an owner-based text for owned ones.
     */
    public final void prepareItemText()
    {
        game.labels = game.getTextList(72);
        game.secondaryLabels = game.getTextList(81);
        switch(game.dialogStep)
        {
        case 0:
        {
            int owner = game.goods[game.cursor].owner;
            if(game.state == 50)
            {
                if(owner == -1 && game.stats[0].value >= game.goods[game.cursor].price)
                {
                    game.composedText = game.getText(59);
                    wrapText(false, 124, 36, 0);
                } else
                if(owner != -1 && game.stats[0].value >= game.players[owner].wealth)
                {
                    game.composedText = game.getText(73);
                    wrapText(false, 124, 36, 0);
                } else
                {
                    game.composedText = game.getText(97);
                    wrapText(false, 124, 36, 0);
                }
            } else
            {
                game.composedText = game.getText(75);
                wrapText(false, 124, 36, 0);
            }
            break;
        }

        case 1:
            if(game.purchaseOk && game.state == 50)
                if(game.goods[game.cursor].owner == -1)
                {
                    int pick = game.random(2);
                    game.composedText = game.getText(92 + pick);
                    wrapText(false, 124, 104, 0);
                } else
                {
                    // The text id counts from the owner's index: owner 1 uses text 83 and owner 3
                    // uses text 85.
                    game.composedText = game.getText(83 + game.goods[game.cursor].owner - 1);
                    wrapText(false, 124, 104, 0);
                }
            break;

        default:
            break;
        }
    }

    /**
     * Prepares the inventory dialog for player 0's item at cursor. kind is 55 when cursor is not 0
     * and the goods has a location, otherwise 36. Text 62 is wrapped first in every case and again
     * for cursor 0. Kind 36 then replaces it with text 63, while kind 55 wraps text 71 into
     * extraLines at view size and wraps text 64 as the body.
     */
    public final void prepareInventoryText()
    {
        int location = game.goods[game.players[0].items[game.cursor]].location;
        int kind;
        if(game.cursor != 0 && location != -1)
            kind = 55;
        else
            kind = 36;
        game.labels = game.getTextList(81);
        game.commandLabels = game.getTextList(55);
        game.composedText = game.getText(62);
        wrapText(false, 124, 124, 0);
        if(game.cursor == 0)
        {
            game.composedText = game.getText(62);
            wrapText(false, 124, 124, 0);
        } else
        if(kind == 36)
        {
            game.composedText = game.getText(63);
            wrapText(false, 124, 124, 0);
        } else
        {
            game.titleText = game.getText(71);
            assets.setDelimiter(';');
            game.extraLines = assets.wrap(game.titleText, w, h, assets.fonts[0], assets.lineHeights[0], 2);
            game.lineCount = game.lines.length;
            game.linesPerPage = game.lineCount;
            game.textOffset = ((game.linesPerPage - (game.pageCount > 1 ? 0 : 1)) * 12) / 2;
            game.composedText = game.getText(64);
            wrapText(false, 124, 20, 0);
        }
    }

    /**
     * Loads label lists for confirmation dialogs. Types 100 and 101 load four lists and wrap text
     * 49 only for type 100 when the facility at cursor is 0. Type 113 wraps text 68. Types 130 and
     * 131 load one list. Other types change nothing.
     */
    public final void prepareConfirmText()
    {
        switch(game.dialogType)
        {
        case 100:
        case 101:
            game.labels = game.getTextList(55);
            game.commandLabels = game.getTextList(81);
            game.tertiaryLabels = game.getTextList(23);
            game.quaternaryLabels = game.getTextList(72);
            if(game.dialogType == 100 && game.facilityIds[game.cursor] == 0)
            {
                game.composedText = game.getText(49);
                wrapText(false, 164, 40, 0);
            }
            break;

        case 113:
            game.labels = game.getTextList(55);
            game.commandLabels = game.getTextList(81);
            game.tertiaryLabels = game.getTextList(23);
            game.quaternaryLabels = game.getTextList(80);
            game.composedText = game.getText(68);
            wrapText(false, 124, 40, 0);
            break;

        case 130:
        case 131:
            game.labels = game.getTextList(80);
            break;

        default:
            break;
        }
    }

    /**
     * Wraps composedText into game.lines and sets lineCount, linesPerPage, pageCount and
     * textOffset. big selects font 1 with 14-pixel rows; otherwise font 0 with 12-pixel rows is
     * used. A linesPerPage of 0 means one page holding every line. textOffset is half the height
     * of one page, minus one row when there is only one page, and callers draw from a centre line
     * minus it.
     */
    public final void wrapText(boolean big, int width, int height, int linesPerPage)
    {
        if(big)
        {
            assets.setDelimiter(';');
            game.lines = assets.wrap(game.composedText, width, height, assets.fonts[1], assets.lineHeights[1], 2);
            game.lineCount = game.lines.length;
            if(linesPerPage == 0)
                game.linesPerPage = game.lineCount;
            else
                game.linesPerPage = linesPerPage;
            game.pageCount = assets.countPages(game.linesPerPage);
            // Example: 5 lines with linesPerPage 0 on one page gives (5 - 1) * 14 / 2 = 28, and 7
            // lines per page over several pages gives 7 * 14 / 2 = 49.
            game.textOffset = ((game.linesPerPage - (game.pageCount > 1 ? 0 : 1)) * 14) / 2;
        } else
        {
            assets.setDelimiter(';');
            game.lines = assets.wrap(game.composedText, width, height, assets.fonts[0], assets.lineHeights[0], 2);
            game.lineCount = game.lines.length;
            if(linesPerPage == 0)
                game.linesPerPage = game.lineCount;
            else
                game.linesPerPage = linesPerPage;
            game.pageCount = assets.countPages(game.linesPerPage);
            // A single small-font line gets offset 0, so it is drawn on the centre line itself.
            // Two lines on one page give (2 - 1) * 12 / 2 = 6.
            if(game.lineCount == 1)
                game.textOffset = 0;
            else
                game.textOffset = ((game.linesPerPage - (game.pageCount > 1 ? 0 : 1)) * 12) / 2;
        }
    }

    /**
     * Switches to the ending. It leaves the game, resets the typewriter, enters state 61, starts
     * the menu music, and releases the game world before saving progress. The ending image is then
     * loaded into slot 157 if that slot is empty. The good ending loads texts and calls
     * startSound(3, true); the bad ending calls startSound(2, false). paintStoryText draws either
     * one from goodEnding.
     */
    public final void startEnding()
    {
        game.inGame = false;
        game.paintPending = true;
        game.redrawAll = true;
        typing = true;
        lineIndex = 0;
        charIndex = 0;
        game.state = 61;
        assets.initEffect(w, h, 1, -1000);
        assets.runEffect(0, 8000, 1);
        game.playMusic(game.soundMode, "MENU_ABOUT", 0);
        // Releasing first means the world arrays are already null when saveProgress runs.
        releaseResources();
        game.saveProgress();
        if(assets.images[157] == null)
            game.loadImage("ending", 157);
        if(game.goodEnding)
        {
            game.loadTexts(true, 0);
            game.startSound(3, true);
        } else
        {
            game.startSound(2, false);
        }
    }

    /**
     * Drops the game world. It frees several image ranges; nulls the map, 6 layers, 92 locations,
     * 10 players, 3 businesses, 7 districts, 4 corners, 25 keys, 61 goods and the name tables;
     * then asks for garbage collection. Paint and key code that reads these arrays, such as
     * paintStatusInfo or paintRanking, needs them rebuilt before it runs again.
     */
    public final void releaseResources()
    {
        assets.freeImages(92, 13);
        game.mapData = null;
        for(int i = 0; i < 6; i++)
            game.layers[i] = null;

        for(int i = 0; i < 92; i++)
            game.locations[i] = null;

        for(int i = 0; i < 10; i++)
            game.players[i] = null;

        for(int i = 0; i < 3; i++)
            game.businesses[i] = null;

        for(int i = 0; i < 7; i++)
            game.districts[i] = null;

        for(int i = 0; i < 4; i++)
            game.corners[i] = null;

        for(int i = 0; i < 25; i++)
            game.keys[i] = null;

        for(int i = 0; i < 61; i++)
            game.goods[i] = null;

        assets.freeImages(125, 1);
        assets.freeImages(134, 12);
        assets.freeImages(105, 5);
        assets.freeImages(110, 6);
        assets.freeImages(21, 2);
        assets.freeImages(23, 61);
        assets.freeImages(84, 8);
        assets.freeImages(146, 7);
        assets.freeImages(116, 9);
        game.playerNames = null;
        game.locationNames = null;
        game.goodsNames = null;
        game.extraNames = null;
        // The title and confirm image ranges are freed only when their first slot is loaded.
        if(assets.images[0] != null)
            assets.freeImages(0, 3);
        if(assets.images[10] != null)
            assets.freeImages(10, 2);
        // System.gc is only a request to the VM. Dropping the references above is what makes the
        // memory collectable.
        System.gc();
    }

    /**
     * Enters the shop. It resets the dialog step, lets the canvas prepare the shop, updates player
     * 0's wealth, sets dialog type 0 and refreshes the shop. On the first visit (visitCount 0) it
     * goes to state 59 with nextState 24 and cursor 0; later visits go straight to state 24. Both
     * paths start the shop music and load texts.
     */
    public final void enterShop()
    {
        game.dialogStep = 0;
        game.prepareShop();
        game.scorer.updateWealth(game.players[0]);
        game.dialogType = 0;
        game.refreshShop();
        if(game.visitCount == 0)
        {
            game.state = 59;
            game.nextState = 24;
            assets.initEffect(w, h, 1, -1000);
            assets.runEffect(0, 8000, 1);
            game.playMusic(game.soundMode, "GAME_SHOP_TEXT", 0);
            game.loadTexts(true, 0);
            game.redrawAll = true;
            game.cursor = 0;
            return;
        }
        game.state = 24;
        assets.initEffect(w, h, 1, -1000);
        assets.runEffect(0, 8000, 1);
        game.playMusic(game.soundMode, "GAME_SHOP_TEXT", 0);
        game.loadTexts(true, 0);
        game.redrawAll = true;
    }

    /**
     * Opens the settlement screen, state 53, on its first page with infoIndex 0.
     */
    public final void openSettlement()
    {
        game.infoIndex = game.infoPage = 0;
        game.state = 53;
        game.loadTexts(true, 0);
        game.redrawAll = true;
    }

    /**
     * Opens the ranking screen, state 42, on page 0 with the first active player selected.
     */
    public final void openRanking()
    {
        game.infoIndex = game.infoPage = 0;
        game.state = 42;
        game.loadTexts(true, 0);
        game.redrawAll = true;
    }

    /**
     * Opens the status screen, state 23, on page 0 with the scroll reset. Player 0's wealth is
     * updated first so the page shows the current figure.
     */
    public final void openStatus()
    {
        game.paintPending = true;
        game.infoPage = 0;
        game.scorer.updateWealth(game.players[0]);
        game.statusScroll = 0;
        game.state = 23;
        game.redrawAll = true;
        game.loadTexts(true, 0);
    }

    /**
     * Draws the settlement panel frame, offset 15 pixels left of centre. Page 0 gets a double
     * outer border and a title line. Every page gets a filled title strip and body, and a body
     * outline that is either whole (layout 0) or split into an upper and a lower section (layout
     * 1). Example: the title strip is 144 by 14 at (cx - 72, cy - 69).
     */
    private void paintSettlementFrame(Graphics g, int layout)
    {
        // The outer border is drawn only on page 0. Later pages repaint only the inner strip and
        // body over it.
        if(game.infoPage == 0)
        {
            g.setColor(16777215);
            g.drawRect((cx - 60) - 15, (cy - 57) - 15, 149, 143);
            g.drawRect((cx - 58) - 15, (cy - 55) - 15, 145, 15);
            g.setColor(0);
            g.drawRect((cx - 59) - 15, (cy - 56) - 15, 147, 141);
            g.drawLine((cx - 58) - 15, (cy - 39) - 15, cx + 58 + 15, (cy - 39) - 15);
        }
        SpriteRenderer.fillRect(g, (cx - 57) - 15, (cy - 54) - 15, 144, 14, 15329769);
        SpriteRenderer.fillRect(g, (cx - 57) - 15, (cy - 37) - 15, 144, 121, 15329769);
        if(layout == 0)
        {
            g.setColor(4812287);
            g.drawRect((cx - 58) - 15, (cy - 38) - 15, 145, 122);
            return;
        }
        g.setColor(4812287);
        g.drawRect((cx - 58) - 15, (cy - 38) - 15, 145, 73);
        g.setColor(4812287);
        g.drawRect((cx - 58) - 15, cy + 11 + 10, 145, 48);
    }

    /**
     * Draws an 'n/m' page counter at cy + 34 when there is more than one page, image 4 when a
     * later page exists and image 3 when an earlier one does. It then draws either one centred
     * label through drawLabel, or labels[0] and labels[1] at cx - 53 and cx + 53.
     */
    public final void paintPager(Graphics g, boolean modern, int valueSoftkey)
    {
        if(game.pageCount > 1)
            assets.drawString(g, (new StringBuffer()).append(game.currentPage + 1).append("/").append(game.pageCount).toString(), cx, cy + 34, 33, 0, 0);
        if(game.currentPage + 1 < game.pageCount)
            SpriteRenderer.drawImage(g, assets.images[4], cx + 17, cy + 35, 36);
        if(game.currentPage > 0)
            SpriteRenderer.drawImage(g, assets.images[3], cx - 17, cy + 35, 40);
        if(modern)
        {
            game.drawLabel(g, valueSoftkey, cx, cy + 45, 33, 1);
        } else
        {
            assets.drawText(g, game.labels[0], cx - 53, cy + 45, 36, 1);
            assets.drawText(g, game.labels[1], cx + 53, cy + 45, 40, 1);
        }
    }

    /**
     * Same as paintPager, but around a given centre posX and baseline y. The arrows go 20 pixels
     * out, and the two labels sit 2 pixels inside a span of width centred on posX. The y parameter
     * hides the field y.
     */
    public final void paintPagerAt(Graphics g, boolean modern, int valueSoftkey, int posX, int y, int width)
    {
        if(game.pageCount > 1)
            assets.drawString(g, (new StringBuffer()).append(game.currentPage + 1).append("/").append(game.pageCount).toString(), posX, y, 33, 0, 0);
        if(game.currentPage + 1 < game.pageCount)
            SpriteRenderer.drawImage(g, assets.images[4], posX + 20, y + 1, 36);
        if(game.currentPage > 0)
            SpriteRenderer.drawImage(g, assets.images[3], posX - 20, y + 1, 40);
        if(modern)
        {
            game.drawLabel(g, valueSoftkey, posX, y + 21, 33, 1);
        } else
        {
            assets.drawText(g, game.labels[0], (posX - width / 2) + 2, y + 21, 36, 1);
            assets.drawText(g, game.labels[1], (posX + width / 2) - 2, y + 21, 40, 1);
        }
    }

    /**
     * Paints a boxed text page with both softkeys, gated by redrawAll rather than paintPending.
     * Lines are centred on cx, starting at cy - textOffset with lineHeights[1] + 2 between them,
     * so the offset from wrapText centres the block.
     */
    public final void paintTextBox(Graphics g)
    {
        if(!game.redrawAll)
            return;
        SpriteRenderer.fillRect(g, x, y, w, h, 0);
        SpriteRenderer.drawImage(g, assets.images[9], x, x, 20);
        paintPopupBox(g, cy - 64, 128, 128);
        SpriteRenderer.fillRect(g, x, scrH - 20, scrW, scrH, 0);
        paintSoftkey(g, 2, -6, 1);
        paintSoftkey(g, 3, -7, 1);
        for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
            assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy - game.textOffset) + i * (assets.lineHeights[1] + 2), 17, 1);

        game.redrawAll = false;
    }

    /**
     * Paints a scenery background from images 134 to 145 when redrawAll is set. It lays down a
     * plain fill, four rows of image 134 stacked up from the bottom 22 pixels apart, repeated
     * strips of images 135, 136 and 137, and single images placed around the centre.
     */
    public final void paintScenery(Graphics g)
    {
        if(!game.redrawAll)
            return;
        SpriteRenderer.fillRect(g, 0, 0, w, h, 16774889);
        for(int i = 0; i < 4; i++)
        {
            for(int k = 0; k * 22 < w; k++)
                SpriteRenderer.drawImage(g, assets.images[134], x + k * 32, (h - 22) - i * 22, 20);

        }

        for(int i = 0; i * 38 < w; i++)
            SpriteRenderer.drawImage(g, assets.images[135], x + i * 38, y - 56, 20);

        for(int i = 0; i * 40 < w; i++)
            SpriteRenderer.drawImage(g, assets.images[137], (x + 16) + i * 40, y + 50, 20);

        SpriteRenderer.drawImage(g, assets.images[138], cx - 25, cy - 65, 20);
        SpriteRenderer.drawImage(g, assets.images[138], (cx - 25 - assets.images[138].getWidth()) + 4, cy - 25, 20);
        SpriteRenderer.drawImage(g, assets.images[139], cx - 20, cy - 65, 36);
        SpriteRenderer.drawImage(g, assets.images[140], ((cx - 25) + assets.images[138].getWidth()) - 5, cy - 65, 40);
        SpriteRenderer.drawImage(g, assets.images[141], ((cx - 25 - assets.images[138].getWidth()) + 4) + 5, cy - 25, 36);
        SpriteRenderer.drawImage(g, assets.images[142], ((cx - 25 - assets.images[138].getWidth()) + 4) + assets.images[138].getWidth() - 5, cy - 25, 40);
        SpriteRenderer.drawImage(g, assets.images[143], cx + 50, cy - (assets.images[143].getHeight() - 4) - 20, 20);
        for(int i = 0; i * 38 < w; i++)
            SpriteRenderer.drawImage(g, assets.images[135], x + i * 38, cy - 5, 20);

        SpriteRenderer.drawImage(g, assets.images[145], cx + 30, cy + 28, 36);
        for(int i = 0; i * 28 < w; i++)
            SpriteRenderer.drawImage(g, assets.images[136], x + i * 28, cy + 23, 20);

        SpriteRenderer.drawImage(g, assets.images[144], cx + 28, cy + 25, 20);
        game.redrawAll = false;
    }

    /**
     * Builds and draws the status panel page chosen by infoPage: 0 is the player summary, 1 the
     * player or a business, 2 the list of owned goods, and 20 one goods item. Pages 0, 1 and 20
     * join label and value byte arrays into composedText, wrap it and draw the current page. The
     * rank and status label lists are reloaded on every call.
     */
    public final void paintStatusInfo(Graphics g)
    {
        game.rankLabels = game.getTextList(80);
        game.statusLabels = game.getTextList(81);
        switch(game.infoPage)
        {
        case 0:
        {
            int totalPoints = 0;
            // Sums the points of every goods item player 0 owns; the total is shown as the sixth
            // value.
            for(int i = 0; i < game.players[0].itemCount; i++)
                totalPoints += game.goods[game.players[0].items[i]].points;

            game.text = game.labels[1];
            game.firstValue = (new StringBuffer(String.valueOf(game.players[0].days))).append(";").toString().getBytes();
            game.secondLabel = game.labels[2];
            if(game.players[0].wealth == 0)
                game.secondValue = "0;".getBytes();
            else
                game.secondValue = (new StringBuffer(String.valueOf(game.players[0].wealth))).append(";").toString().getBytes();
            game.thirdLabel = game.labels[3];
            // A zero tax rate shows as '0;' without the percent sign, while other rates are
            // followed by '%;'.
            if(game.taxOffice.rate == 0)
                game.thirdValue = "0;".getBytes();
            else
                game.thirdValue = (new StringBuffer(String.valueOf(game.taxOffice.rate))).append("%;").toString().getBytes();
            game.fourthLabel = game.labels[4];
            // This value has no ';' of its own; the empty fourthSuffix and the ';' in fourthEnd
            // follow it.
            game.fourthValue = (new StringBuffer(String.valueOf(game.players[0].propertyCount))).toString().getBytes();
            game.fourthSuffix = "".getBytes();
            game.fourthEnd = ";".getBytes();
            game.fifthLabel = game.labels[7];
            game.fifthValue = (new StringBuffer(String.valueOf(game.players[0].itemCount))).append(";").toString().getBytes();
            game.sixthLabel = game.labels[6];
            game.sixthValue = (new StringBuffer()).append(totalPoints).append(";").toString().getBytes();
            game.titleText = game.labels[8];
            game.seventhValue = (new StringBuffer()).append(game.keys[11].lives).append(";").toString().getBytes();
            // Each join sizes composedText as the sum of its parts' lengths, then copies each part
            // at the sum of the lengths before it. Adding, removing or reordering a part means
            // changing both the size and every later offset.
            game.composedText = new byte[game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length + game.sixthValue.length + game.titleText.length + game.seventhValue.length];
            System.arraycopy(game.text, 0, game.composedText, 0, game.text.length);
            System.arraycopy(game.firstValue, 0, game.composedText, game.text.length, game.firstValue.length);
            System.arraycopy(game.secondLabel, 0, game.composedText, game.text.length + game.firstValue.length, game.secondLabel.length);
            System.arraycopy(game.secondValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length, game.secondValue.length);
            System.arraycopy(game.thirdLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length, game.thirdLabel.length);
            System.arraycopy(game.thirdValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length, game.thirdValue.length);
            System.arraycopy(game.fourthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length, game.fourthLabel.length);
            System.arraycopy(game.fourthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length, game.fourthValue.length);
            System.arraycopy(game.fourthSuffix, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length, game.fourthSuffix.length);
            System.arraycopy(game.fourthEnd, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length, game.fourthEnd.length);
            System.arraycopy(game.fifthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length, game.fifthLabel.length);
            System.arraycopy(game.fifthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length, game.fifthValue.length);
            System.arraycopy(game.sixthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length, game.sixthLabel.length);
            System.arraycopy(game.sixthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length, game.sixthValue.length);
            System.arraycopy(game.titleText, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length + game.sixthValue.length, game.titleText.length);
            System.arraycopy(game.seventhValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length + game.sixthValue.length + game.titleText.length, game.seventhValue.length);
            wrapText(false, 228, 114, 0);
            // textOffset is set again after wrapText, to half the full block at 12 pixels per line
            // with no one-page adjustment. With 8 lines it is 48, and the first line lands at
            // viewHeight / 2 + 31 - 48.
            game.textOffset = (game.linesPerPage * 12) / 2;
            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], x + 11, ((game.viewHeight / 2 - 26) + 57) - game.textOffset + i * 12, 20, 0);

            game.setRedraw(true);
            game.drawLabel(g, 3, w - 8, game.panelOrigin[1] + 143, 40, 1);
            return;
        }

        case 1:
        {
            // infoIndex 0 is the player, and 1 to 3 select businesses[infoIndex - 1]. A closed
            // business returns at once without drawing. An open one ranks as grade / 2, so grade 5
            // uses rankLabels[2].
            int rankIndex;
            if(game.infoIndex != 0)
            {
                if(!game.businesses[game.infoIndex - 1].open)
                    return;
                rankIndex = game.businesses[game.infoIndex - 1].grade / 2;
            } else
            {
                rankIndex = 0;
            }
            switch(game.infoIndex)
            {
            case 0:
                game.text = game.labels[9];
                game.sixthValue = ": ".getBytes();
                game.firstValue = game.playerTitles[0];
                break;

            case 1:
                game.text = game.labels[9];
                game.sixthValue = ": ".getBytes();
                game.firstValue = game.rankLabels[rankIndex];
                break;

            case 2:
                game.text = game.labels[9];
                game.sixthValue = ": ".getBytes();
                game.firstValue = game.rankLabels[rankIndex];
                break;

            case 3:
                game.text = game.labels[9];
                game.sixthValue = ": ".getBytes();
                game.firstValue = game.rankLabels[rankIndex];
                break;

            default:
                break;
            }
            // A business gets twelve parts: its value from Scoring.getValue and a grade label from
            // its average. The player gets fifteen: stage, bonus grade with the bonus percent in
            // brackets, and duration / 90. The three extra copies below run only for the player,
            // matching the larger size.
            if(game.infoIndex != 0)
            {
                game.titleText = ";;".getBytes();
                game.secondLabel = game.statusLabels[0];
                game.secondValue = (new StringBuffer(": ")).append(Scoring.getValue(game.businesses[game.infoIndex - 1])).append(" ").toString().getBytes();
                game.thirdLabel = game.statusLabels[3];
                game.thirdValue = ";;".getBytes();
                game.fourthLabel = game.statusLabels[4];
                game.seventhValue = "".getBytes();
                game.fourthValue = ": ".getBytes();
                game.fourthSuffix = game.gradeLabels[GameCanvas.gradeIndex(Scoring.getAverage(game.businesses[game.infoIndex - 1]))];
                game.composedText = new byte[game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length + game.fourthSuffix.length];
            } else
            {
                game.titleText = ";;".getBytes();
                game.secondLabel = game.statusLabels[0];
                game.secondValue = (new StringBuffer(":")).append(game.timeMeter.getStage()).append(" ").toString().getBytes();
                game.thirdLabel = game.statusLabels[1];
                game.thirdValue = ";;".getBytes();
                game.fourthLabel = game.statusLabels[4];
                game.seventhValue = ": ".getBytes();
                game.fourthValue = game.gradeLabels[GameCanvas.gradeIndex(game.timeMeter.getBonus())];
                game.fourthSuffix = (new StringBuffer(" (")).append(game.timeMeter.getBonus()).append("%);;").toString().getBytes();
                game.fourthEnd = game.statusLabels[2];
                // Integer division: a duration of 275 shows as 3.
                game.fifthLabel = (new StringBuffer(": ")).append(game.timeMeter.duration / 90).append(" ").toString().getBytes();
                game.fifthValue = game.statusLabels[1];
                game.composedText = new byte[game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length];
            }
            System.arraycopy(game.text, 0, game.composedText, 0, game.text.length);
            System.arraycopy(game.sixthValue, 0, game.composedText, game.text.length, game.sixthValue.length);
            System.arraycopy(game.firstValue, 0, game.composedText, game.text.length + game.sixthValue.length, game.firstValue.length);
            System.arraycopy(game.titleText, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length, game.titleText.length);
            System.arraycopy(game.secondLabel, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length, game.secondLabel.length);
            System.arraycopy(game.secondValue, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length, game.secondValue.length);
            System.arraycopy(game.thirdLabel, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length, game.thirdLabel.length);
            System.arraycopy(game.thirdValue, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length, game.thirdValue.length);
            System.arraycopy(game.fourthLabel, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length, game.fourthLabel.length);
            System.arraycopy(game.seventhValue, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length, game.seventhValue.length);
            System.arraycopy(game.fourthValue, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length, game.fourthValue.length);
            System.arraycopy(game.fourthSuffix, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length, game.fourthSuffix.length);
            if(game.infoIndex == 0)
            {
                System.arraycopy(game.fourthEnd, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length + game.fourthSuffix.length, game.fourthEnd.length);
                System.arraycopy(game.fifthLabel, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length, game.fifthLabel.length);
                System.arraycopy(game.fifthValue, 0, game.composedText, game.text.length + game.sixthValue.length + game.firstValue.length + game.titleText.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.seventhValue.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length, game.fifthValue.length);
            }
            wrapText(false, 169, 115, 0);
            game.textOffset = (game.linesPerPage * 12) / 2;
            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], x + 65, ((game.viewHeight / 2 - 26) + 57) - game.textOffset + i * 12, 20, 0);

            game.setRedraw(true);
            game.drawLabel(g, 3, w - 8, game.panelOrigin[1] + 143, 40, 1);
            return;
        }

        case 2:
        {
            // Lists player 0's goods five per page with their prices, highlighting infoIndex. With
            // 7 items and infoIndex 6, page is 1 and the rows show items 5 and 6. With no items,
            // lastIndex is -1, -1 / 5 truncates to 0, and the loop draws no rows.
            int lastIndex = game.players[0].itemCount - 1;
            int lastPage = lastIndex / 5;
            if(lastPage < 0)
                lastPage = 0;
            int page = game.infoIndex / 5;
            assets.drawText(g, game.labels[13], game.panelOrigin[0] + 5 + 20, game.panelOrigin[1] + 33, 20, 0);
            assets.drawText(g, game.labels[14], w - 8 - 20, game.panelOrigin[1] + 33, 24, 0);
            int index;
            // The loop stops after five rows or at the last item, whichever comes first; index is
            // assigned inside the condition.
            for(int row = 0; row < 5 && (index = row + 5 * page) <= lastIndex; row++)
            {
                if(index == game.infoIndex)
                    SpriteRenderer.fillRect(g, game.panelOrigin[0] + 3, game.panelOrigin[1] + 45 + 16 * row, 228, 14, 6974080);
                assets.drawText(g, game.goodsNames[game.players[0].items[index]], game.panelOrigin[0] + 5, game.panelOrigin[1] + 47 + 16 * row, 20, 0);
                assets.drawString(g, (new StringBuffer(String.valueOf(game.pricing.priceOf(game.goods[game.players[0].items[index]])))).toString(), w - 8, game.panelOrigin[1] + 47 + 16 * row, 24, 0, 0);
            }

            game.drawLabel(g, 2, cx, game.panelOrigin[1] + 143, 33, 1);
            game.drawLabel(g, 3, w - 8, game.panelOrigin[1] + 143, 40, 1);
            // Image 5 marks a further page and image 35 an earlier one.
            if(page < lastPage)
            {
                SpriteRenderer.drawImage(g, assets.images[5], cx - 14, game.panelOrigin[1] + 143, 40);
            }
            if(page > 0)
            {
                SpriteRenderer.drawImage(g, assets.images[35], cx + 14, game.panelOrigin[1] + 143, 36);
                return;
            }
            break;
        }

        // Detail page for player 0's item at infoIndex: name, points, location, the location's
        // value, and the price. Goods 0 is special-cased with location name index 92, value 1000
        // and a '??' field. Goods without a location show '---' and 0.
        case 20:
        {
            byte goodsId = game.players[0].items[game.infoIndex];
            game.text = game.labels[13];
            game.firstValue = game.goodsNames[goodsId];
            game.secondLabel = ";".getBytes();
            game.secondValue = game.labels[6];
            game.thirdLabel = (new StringBuffer(String.valueOf(game.goods[goodsId].points))).append(";").toString().getBytes();
            if(goodsId != 0)
            {
                if(game.goods[goodsId].location == -1)
                {
                    game.thirdValue = game.labels[15];
                    game.fourthLabel = "---".getBytes();
                } else
                {
                    game.thirdValue = game.labels[15];
                    game.fourthLabel = game.locationNames[game.goods[goodsId].location];
                }
            } else
            {
                game.thirdValue = game.labels[15];
                game.fourthLabel = game.locationNames[92];
            }
            game.fourthValue = ";".getBytes();
            if(goodsId != 0)
            {
                if(game.goods[goodsId].location == -1)
                {
                    game.fourthSuffix = game.labels[16];
                    game.fourthEnd = "0;".getBytes();
                } else
                {
                    game.fourthSuffix = game.labels[16];
                    game.fourthEnd = (new StringBuffer(String.valueOf(game.locations[game.goods[goodsId].location].value))).append(";").toString().getBytes();
                }
            } else
            {
                game.fourthSuffix = game.labels[16];
                game.fourthEnd = "1000;".getBytes();
            }
            // Goods 0 shows statusLabels[0] with '??'. Other goods show statusLabels[5], with '0'
            // when unplaced and '??' when placed.
            if(goodsId != 0 && game.goods[goodsId].location == -1)
            {
                game.fifthLabel = game.statusLabels[5];
                game.fifthValue = "0;".getBytes();
            } else
            if(goodsId == 0)
            {
                game.fifthLabel = game.statusLabels[0];
                game.fifthValue = "??;".getBytes();
            } else
            {
                game.fifthLabel = game.statusLabels[5];
                game.fifthValue = "??;".getBytes();
            }
            game.sixthLabel = game.labels[17];
            game.sixthValue = (new StringBuffer(String.valueOf(game.pricing.priceOf(game.goods[goodsId])))).toString().getBytes();
            game.composedText = new byte[game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length + game.sixthValue.length];
            System.arraycopy(game.text, 0, game.composedText, 0, game.text.length);
            System.arraycopy(game.firstValue, 0, game.composedText, game.text.length, game.firstValue.length);
            System.arraycopy(game.secondLabel, 0, game.composedText, game.text.length + game.firstValue.length, game.secondLabel.length);
            System.arraycopy(game.secondValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length, game.secondValue.length);
            System.arraycopy(game.thirdLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length, game.thirdLabel.length);
            System.arraycopy(game.thirdValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length, game.thirdValue.length);
            System.arraycopy(game.fourthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length, game.fourthLabel.length);
            System.arraycopy(game.fourthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length, game.fourthValue.length);
            System.arraycopy(game.fourthSuffix, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length, game.fourthSuffix.length);
            System.arraycopy(game.fourthEnd, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length, game.fourthEnd.length);
            System.arraycopy(game.fifthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length, game.fifthLabel.length);
            System.arraycopy(game.fifthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length, game.fifthValue.length);
            System.arraycopy(game.sixthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length, game.sixthLabel.length);
            System.arraycopy(game.sixthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length + game.sixthLabel.length, game.sixthValue.length);
            wrapText(false, 228, 104, 0);
            game.textOffset = (game.linesPerPage * 16) / 2;
            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], x + 11, game.panelOrigin[1] + 34 + i * 16, 20, 0);

            game.setRedraw(true);
            game.drawLabel(g, 3, w - 8, game.panelOrigin[1] + 143, 40, 1);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Paints the ranking when paintPending is set. It first updates every player's wealth, finds
     * the highest, and collects active players in order into activePlayers. infoIndex wraps to
     * stay within the active count. Page 0 lists five active players per page with wealth bars;
     * page 1 shows the selected player's totals.
     */
    public final void paintRanking(Graphics g)
    {
        if(game.paintPending)
        {
            int itemCount = 0;
            int activePlayers[] = new int[10];
            for(int i = 0; i < 10; i++)
                activePlayers[i] = -1;

            int maxWealth = 0;
            for(int i = 0; i < 10; i++)
            {
                game.scorer.updateWealth(game.players[i]);
                if(maxWealth < game.players[i].wealth)
                    maxWealth = game.players[i].wealth;
                if(game.players[i].active)
                {
                    activePlayers[itemCount] = i;
                    itemCount++;
                }
            }

            // Any negative infoIndex becomes the last active player, and any value at or past
            // itemCount becomes 0.
            if(game.infoIndex < 0)
                game.infoIndex = itemCount - 1;
            else
            if(game.infoIndex >= itemCount)
                game.infoIndex = 0;
            SpriteRenderer.drawImage(g, game.background, 0, 0, 20);
            paintPopupBox(g, cy - 84, 168, 168);
            switch(game.infoPage)
            {
            case 0:
            {
                int page = game.infoIndex / 5;
                assets.drawText(g, game.labels[13], cx - 65, cy - 65, 20, 0);
                assets.drawText(g, game.labels[2], cx + 65, cy - 65, 24, 0);
                for(int i = page * 5; i < (page + 1) * 5; i++)
                {
                    int ind = i - page * 5;
                    if(i >= itemCount)
                        break;
                    if(i == game.infoIndex)
                        SpriteRenderer.fillRect(g, cx - 75, (cy - 55) + ind * 23, 75, 16, 9342630);
                    assets.drawText(g, game.playerNames[activePlayers[i]], cx - 70, (cy - 52) + ind * 23, 20, 0);
                    // Bars scale to 40 pixels for the richest player: wealth 3000 against a
                    // maximum of 12000 gives 10 pixels.
                    int barWidth = (game.players[activePlayers[i]].wealth * 40) / maxWealth;
                    g.setColor(game.playerColors[activePlayers[i]]);
                    g.fillRect(cx + 10, (cy - 52) + ind * 23, barWidth, 12);
                }

                game.drawLabel(g, 2, cx, cy + 75, 33, 1);
                game.drawLabel(g, 3, cx + 73, cy + 75, 40, 1);
                break;
            }

            case 1:
            {
                // plr is the player index behind the selected active entry, not infoIndex itself.
                int plr = activePlayers[game.infoIndex];
                game.text = game.playerNames[plr];
                game.firstValue = ";".getBytes();
                game.secondLabel = game.labels[2];
                game.secondValue = (new StringBuffer(" ")).append(game.players[plr].wealth).append(";").toString().getBytes();
                game.thirdLabel = game.labels[7];
                game.thirdValue = (new StringBuffer(" ")).append(game.players[plr].itemCount).append(";").toString().getBytes();
                int pts = 0;
                int income = 0;
                // Income is summed only for players other than 0; for player 0 the income fields
                // are left empty.
                for(int i = 0; i < game.players[plr].itemCount; i++)
                {
                    byte goodsId = game.players[plr].items[i];
                    pts += game.goods[goodsId].points;
                    if(plr != 0)
                        income += game.pricing.incomeOf(game.goods[goodsId]);
                }

                game.fourthLabel = game.labels[6];
                game.fourthValue = (new StringBuffer(" ")).append(pts).append(";").toString().getBytes();
                game.fourthSuffix = game.labels[4];
                game.fourthEnd = (new StringBuffer(" ")).append(game.players[plr].propertyCount).append(";").toString().getBytes();
                if(plr != 0)
                {
                    game.fifthLabel = game.labels[21];
                    // A non-zero income is shown with a '0' appended, so 45 displays as 450; zero
                    // stays 0.
                    if(income == 0)
                        game.fifthValue = (new StringBuffer(" ")).append(income).toString().getBytes();
                    else
                        game.fifthValue = (new StringBuffer(" ")).append(income).append("0").toString().getBytes();
                } else
                {
                    game.fifthLabel = "".getBytes();
                    game.fifthValue = "".getBytes();
                }
                game.composedText = new byte[game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length + game.fifthValue.length];
                System.arraycopy(game.text, 0, game.composedText, 0, game.text.length);
                System.arraycopy(game.firstValue, 0, game.composedText, game.text.length, game.firstValue.length);
                System.arraycopy(game.secondLabel, 0, game.composedText, game.text.length + game.firstValue.length, game.secondLabel.length);
                System.arraycopy(game.secondValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length, game.secondValue.length);
                System.arraycopy(game.thirdLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length, game.thirdLabel.length);
                System.arraycopy(game.thirdValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length, game.thirdValue.length);
                System.arraycopy(game.fourthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length, game.fourthLabel.length);
                System.arraycopy(game.fourthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length, game.fourthValue.length);
                System.arraycopy(game.fourthSuffix, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length, game.fourthSuffix.length);
                System.arraycopy(game.fourthEnd, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length, game.fourthEnd.length);
                System.arraycopy(game.fifthLabel, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length, game.fifthLabel.length);
                System.arraycopy(game.fifthValue, 0, game.composedText, game.text.length + game.firstValue.length + game.secondLabel.length + game.secondValue.length + game.thirdLabel.length + game.thirdValue.length + game.fourthLabel.length + game.fourthValue.length + game.fourthSuffix.length + game.fourthEnd.length + game.fifthLabel.length, game.fifthValue.length);
                wrapText(false, 130, 130, 0);
                game.textOffset = (game.linesPerPage * 21) / 2;
                for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                    assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx - 65, (cy - 65) + i * 21, 20, 0);

                game.setRedraw(true);
                game.drawLabel(g, 3, cx + 73, cy + 75, 40, 1);
                break;
            }

            default:
                break;
            }
            game.paintPending = false;
            return;
        }
    }

    /**
     * Paints the settlement screen when paintPending and redrawAll are both set, by infoPage: 0 is
     * the period summary, 1 the tax charge, 2 the investment result for the business at infoIndex,
     * and 3 the closing summary. Pages 1 and 3 change game state while painting: page 1 zeroes
     * investments and takes the payment from stats[0].value, and page 3 saves progress. Both flags
     * are cleared at the end.
     */
    public final void paintSettlement(Graphics g)
    {
        if(game.paintPending && game.redrawAll)
        {
            game.labels = game.getTextList(46);
            game.secondaryLabels = game.getTextList(52);
            SpriteRenderer.drawImage(g, game.background, 0, 0, 20);
            switch(game.infoPage)
            {
            case 0:
            {
                paintSettlementFrame(g, 0);
                // In state 53 the title depends on whether the calendar period is below 7; in
                // other states it depends on whether the period equals 7.
                if(game.state == 53)
                {
                    if(game.calendar.period < 7)
                        assets.drawText(g, game.labels[22], cx, cy - 69, 17, 0);
                    else
                        assets.drawText(g, game.labels[23], cx, cy - 69, 17, 0);
                } else
                if(game.calendar.period == 7)
                    assets.drawText(g, game.labels[24], cx, cy - 69, 17, 0);
                else
                    assets.drawText(g, game.labels[25], cx, cy - 69, 17, 0);
                int invested = 0;
                for(int i = 0; i < 3; i++)
                    invested += game.investments[i];

                for(int i = 0; i < 5; i++)
                    if(i == 0)
                        assets.drawText(g, game.labels[i + 18], cx - 57 - 5, cy - 43 + 19 * i, 20, 0);
                    else
                        assets.drawText(g, game.labels[i + 25], cx - 57 - 5, cy - 43 + 19 * i, 20, 0);

                assets.drawString(g, String.valueOf(invested), cx + 57 + 5, cy - 43, 24, 0, 0);
                assets.drawString(g, String.valueOf(game.expenses), cx + 57 + 5, cy - 24, 24, 0, 0);
                assets.drawString(g, String.valueOf(game.income), cx + 57 + 5, cy - 5, 24, 0, 0);
                assets.drawString(g, String.valueOf(game.upkeep), cx + 57 + 5, cy + 14, 24, 0, 0);
                // Example: income 500 against expenses 120, investments 80 and upkeep 50 leaves a
                // balance of 250.
                int balance = game.income - (game.expenses + invested + game.upkeep);
                assets.drawString(g, String.valueOf(balance), cx + 57 + 5, cy + 33, 24, 0, 0);
                game.drawLabel(g, 2, cx, cy + 63, 33, 1);
                break;
            }

            case 1:
            {
                int invested = 0;
                paintSettlementFrame(g, 0);
                assets.drawText(g, game.secondaryLabels[0], cx, cy - 69, 17, 0);
                assets.drawText(g, game.secondaryLabels[4], cx - 57, cy - 43, 20, 0);
                assets.drawString(g, (new StringBuffer(String.valueOf(game.taxOffice.rate))).append(game.taxOffice.rate != 0 ? "0000(" : "(").append(game.taxOffice.rate).append("%)").toString(), cx - 57, cy - 43 + 18, 20, 0, 0);
                // Investments are added up and cleared in the same loop, so this page reads them
                // once and leaves them at 0.
                for(int i = 0; i < 3; i++)
                {
                    invested += game.investments[i];
                    game.investments[i] = 0;
                }

                int profit = game.income - (game.expenses + invested + game.upkeep);
                // The payment is the share left after tax, and 0 for a loss. Profit 250 at rate 20
                // gives 250 * 80 / 100 = 200; a profit of -40 gives 0.
                int payment = (profit * (100 - game.taxOffice.rate)) / 100;
                if(profit < 0)
                    payment = 0;
                assets.drawText(g, game.secondaryLabels[5], cx - 57, cy - 7, 20, 0);
                assets.drawString(g, String.valueOf(profit), cx + 57 + 5, cy - 7, 24, 0, 0);
                assets.drawText(g, game.secondaryLabels[6], cx - 57, cy + 11, 20, 0);
                assets.drawString(g, String.valueOf(payment), cx + 57 + 5, cy + 11, 24, 0, 0);
                assets.drawText(g, game.secondaryLabels[5], cx - 57, cy + 29, 20, 0);
                assets.drawString(g, (new StringBuffer(" * ")).append(100 - game.taxOffice.rate).append("%").toString(), cx - 57 + game.secondaryLabels[5].length * 6, cy + 29, 20, 0, 0);
                // The payment is taken from stats[0].value here, during painting, so painting this
                // page again with both flags set would charge it a second time.
                game.stats[0].value -= payment;
                game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                game.drawStatusBar(g);
                break;
            }

            case 2:
                paintSettlementFrame(g, 1);
                if(game.calendar.period == 7)
                    assets.drawText(g, game.secondaryLabels[2], cx, cy - 69, 17, 0);
                else
                    assets.drawText(g, game.secondaryLabels[1], cx, cy - 69, 17, 0);
                SpriteRenderer.fillRect(g, cx - 57 - 8, cy - 53 + game.infoIndex * 25, 130, 12, 9211020);
                for(int i = 0; i < 3; i++)
                {
                    assets.drawText(g, game.secondaryLabels[i + 7], cx, cy - 52 + 24 * i, 17, 0);
                    // Grade 7 businesses show neither an amount nor arrows. Amounts are shown with
                    // a '0' appended when non-zero.
                    if(game.businesses[i].grade != 7)
                        assets.drawString(g, (new StringBuffer(String.valueOf(game.investments[i]))).append(game.investments[i] != 0 ? "0" : "").toString(), cx + 24, cy - 40 + i * 24, 24, 0, 0);
                    if(game.businesses[i].grade != 7)
                    {
                        SpriteRenderer.drawImage(g, assets.images[3], cx - 36, cy - 40 + i * 24, 20);
                        SpriteRenderer.drawImage(g, assets.images[4], cx + 36, cy - 40 + i * 24, 24);
                    }
                }

                // A grade 7 business shows text 89 and its investment is forced back to 0, so it
                // never reaches the rating below.
                if(game.businesses[game.infoIndex].grade == 7)
                {
                    switch(game.infoIndex)
                    {
                    case 0:
                        game.text = game.getText(89);
                        assets.setDelimiter(';');
                        game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                        game.lineCount = game.lines.length;
                        game.linesPerPage = game.lineCount;
                        game.textOffset = (game.linesPerPage * 12) / 2;
                        game.pageCount = assets.countPages(game.linesPerPage);
                        for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                            assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    case 1:
                        game.text = game.getText(89);
                        assets.setDelimiter(';');
                        game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                        game.lineCount = game.lines.length;
                        game.linesPerPage = game.lineCount;
                        game.textOffset = (game.linesPerPage * 12) / 2;
                        game.pageCount = assets.countPages(game.linesPerPage);
                        for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                            assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    case 2:
                        game.text = game.getText(89);
                        assets.setDelimiter(';');
                        game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                        game.lineCount = game.lines.length;
                        game.linesPerPage = game.lineCount;
                        game.textOffset = (game.linesPerPage * 12) / 2;
                        game.pageCount = assets.countPages(game.linesPerPage);
                        for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                            assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    default:
                        break;
                    }
                    game.investments[game.infoIndex] = 0;
                } else
                {
                    switch(game.infoIndex)
                    {
                    case 0:
                        // With nothing invested, the business shows text 53 on an even grade or
                        // text 54 on an odd one.
                        if(game.investments[game.infoIndex] == 0)
                        {
                            if(game.businesses[game.infoIndex].grade % 2 == 0)
                                game.text = game.getText(53);
                            else
                                game.text = game.getText(54);
                            assets.setDelimiter(';');
                            game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                            game.lineCount = game.lines.length;
                            game.linesPerPage = game.lineCount;
                            game.textOffset = (game.linesPerPage * 12) / 2;
                            game.pageCount = assets.countPages(game.linesPerPage);
                            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        }
                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    case 1:
                        if(game.investments[game.infoIndex] == 0)
                        {
                            if(game.businesses[game.infoIndex].grade % 2 == 0)
                                game.text = game.getText(53);
                            else
                                game.text = game.getText(54);
                            assets.setDelimiter(';');
                            game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                            game.lineCount = game.lines.length;
                            game.linesPerPage = game.lineCount;
                            game.textOffset = (game.linesPerPage * 12) / 2;
                            game.pageCount = assets.countPages(game.linesPerPage);
                            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        }
                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    case 2:
                        if(game.investments[game.infoIndex] == 0)
                        {
                            if(game.businesses[game.infoIndex].grade % 2 == 0)
                                game.text = game.getText(53);
                            else
                                game.text = game.getText(54);
                            assets.setDelimiter(';');
                            game.lines = assets.wrap(game.text, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                            game.lineCount = game.lines.length;
                            game.linesPerPage = game.lineCount;
                            game.textOffset = (game.linesPerPage * 12) / 2;
                            game.pageCount = assets.countPages(game.linesPerPage);
                            for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                                assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                        }
                        game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                        break;

                    default:
                        break;
                    }
                }
                if(game.investments[game.infoIndex] != 0)
                {
                    // level indexes the threshold tables: 0 for a closed business, grade + 1 for
                    // an open one.
                    int level = 0;
                    if(game.businesses[game.infoIndex].open)
                        level = game.businesses[game.infoIndex].grade + 1;
                    int overshoot = 0;
                    switch(game.infoIndex)
                    {
                    case 0:
                    {
                        // overshoot counts quarter-thresholds above the threshold. When it exceeds
                        // 5, the investment is cut by one quarter and the page is painted again;
                        // this works because both flags are still set, and the inner call clears
                        // them. Example with threshold 400: 1200 gives 8, then 1100, 1000 and 900
                        // give 7, 6 and 5, so the investment settles at 900.
                        if((overshoot = (game.investments[game.infoIndex] - game.firstThresholds[level]) / (game.firstThresholds[level] / 4)) > 5)
                        {
                            game.investments[game.infoIndex] -= game.firstThresholds[level] / 4;
                            paintSettlement(g);
                            return;
                        }
                        break;
                    }

                    case 1:
                    {
                        if((overshoot = (game.investments[game.infoIndex] - game.secondThresholds[level]) / (game.secondThresholds[level] / 4)) > 5)
                        {
                            game.investments[game.infoIndex] -= game.secondThresholds[level] / 4;
                            paintSettlement(g);
                            return;
                        }
                        break;
                    }

                    case 2:
                    {
                        if((overshoot = (game.investments[game.infoIndex] - game.thirdThresholds[level]) / (game.thirdThresholds[level] / 4)) > 5)
                        {
                            game.investments[game.infoIndex] -= game.thirdThresholds[level] / 4;
                            paintSettlement(g);
                            return;
                        }
                        break;
                    }

                    default:
                        break;
                    }
                    // rating = 6 - overshoot. With threshold 400, investing 400 rates 6, 900 rates
                    // 1, and 300 gives overshoot -1 and rates 7.
                    int rating = 6 - overshoot;
                    game.labels = game.getTextList(52);
                    game.secondaryLabels = game.getTextList(9);
                    game.text = game.labels[10];
                    game.firstValue = (new StringBuffer(" ")).append(rating).append(" ").toString().getBytes();
                    game.secondLabel = game.secondaryLabels[2];
                    game.composedText = new byte[game.text.length + game.firstValue.length + game.secondLabel.length];
                    System.arraycopy(game.text, 0, game.composedText, 0, game.text.length);
                    System.arraycopy(game.firstValue, 0, game.composedText, game.text.length, game.firstValue.length);
                    System.arraycopy(game.secondLabel, 0, game.composedText, game.text.length + game.firstValue.length, game.secondLabel.length);
                    assets.setDelimiter(';');
                    game.lines = assets.wrap(game.composedText, 142, 36, assets.fonts[0], assets.lineHeights[0], 2);
                    game.lineCount = game.lines.length;
                    game.linesPerPage = game.lineCount;
                    game.textOffset = (game.linesPerPage * 12) / 2;
                    game.pageCount = assets.countPages(game.linesPerPage);
                    for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage + 1); i++)
                        assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy + 39) - game.textOffset + i * 12, 17, 0);

                    // The rating is kept per business in investResults; the -1 below records that
                    // nothing was invested.
                    game.investResults[game.infoIndex] = rating;
                    game.setRedraw(true);
                    game.secondaryLabels = null;
                    game.drawLabel(g, 2, cx, cy + 67, 33, 1);
                    break;
                }
                game.investResults[game.infoIndex] = -1;
                break;

            // Closing summary: text 55, each business's investment and two command labels.
            // Progress is saved from within this paint.
            case 3:
            {
                paintSettlementFrame(g, 0);
                // labels and commandLabels both point at list 82. secondaryLabels still holds list
                // 52 from the top of the method and is dropped at the end of this case.
                game.commandLabels = game.labels = game.getTextList(82);
                assets.drawText(g, game.secondaryLabels[3], cx, cy - 69, 17, 0);
                game.text = game.getText(55);
                assets.setDelimiter(';');
                game.lines = assets.wrap(game.text, 142, 32, assets.fonts[0], assets.lineHeights[0], 2);
                game.lineCount = game.lines.length;
                game.linesPerPage = game.lineCount;
                game.textOffset = (game.linesPerPage * 12) / 2;
                game.pageCount = assets.countPages(game.linesPerPage);
                for(int i = 0; i < (game.currentPage != game.pageCount - 1 ? game.linesPerPage : game.lineCount % game.linesPerPage == 0 ? game.linesPerPage : game.lineCount % game.linesPerPage); i++)
                    assets.drawText(g, game.lines[game.currentPage * game.linesPerPage + i], cx, (cy - 38) - game.textOffset + i * 12, 17, 0);

                for(int i = 0; i < 3; i++)
                {
                    assets.drawText(g, game.secondaryLabels[i + 7], cx, cy - 22 + 24 * i, 17, 0);
                    assets.drawString(g, (new StringBuffer(String.valueOf(game.investments[i]))).append(game.investments[i] != 0 ? "0" : "").toString(), cx + 40, cy - 10 + i * 24, 24, 0, 0);
                }

                assets.drawText(g, game.commandLabels[0], cx - 69, cy + 68, 36, 1);
                assets.drawText(g, game.commandLabels[1], cx + 69, cy + 68, 40, 1);
                game.saveProgress();
                game.setRedraw(true);
                game.secondaryLabels = null;
                break;
            }

            default:
                break;
            }
            game.redrawAll = false;
            game.paintPending = false;
        }
    }

    /**
     * Holds nearly all state read and written here: screen state, selection, repaint flags, text
     * buffers and game data.
     */
    public GameCanvas game;
    public SpriteRenderer assets;
    /**
     * View origin and size, copied from the canvas at construction.
     */
    public int x;
    public int y;
    public int w;
    public int h;
    /**
     * View centre, copied from the canvas; most layouts are offsets from it.
     */
    public int cx;
    public int cy;
    /**
     * Full screen size: bars and boxes centre on scrW, and the softkey strip is the bottom 20
     * pixels of scrH.
     */
    public int scrW;
    public int scrH;
    /**
     * Typewriter cursor for paintStoryText: the line within the current page and the byte within
     * that line. Both are reset to 0 when a page finishes or changes.
     */
    public int lineIndex;
    public int charIndex;
    /**
     * True while the current story page is still being typed. paintStoryText clears it at the end
     * of the page, as does a confirm key, and it is set again on each page turn.
     */
    public boolean typing;
}
