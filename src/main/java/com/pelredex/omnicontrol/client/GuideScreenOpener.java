package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.GuideContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Client side of the Omni Guide item: opens the guide on the installed chapters. */
public final class GuideScreenOpener {
    private GuideScreenOpener() {}

    public static void open() {
        Minecraft.getInstance().setScreen(new GuideScreen(GuideContent.installed()));
    }

    /** Chapter buttons on the left, the chosen chapter's topics, paragraphs and recipe ids on the right. */
    private static final class GuideScreen extends Screen {
        private record Line(String text, int color) {}

        private final List<GuideContent.Chapter> chapters;
        private final List<Line> lines = new ArrayList<>();
        private int chapter;
        private int scroll;

        GuideScreen(List<GuideContent.Chapter> chapters) {
            super(Component.literal("Omni Guide"));
            this.chapters = chapters;
        }

        private int left() { return width / 2 - panelWidth() / 2; }
        private int top() { return height / 2 - panelHeight() / 2; }
        private int panelWidth() { return Math.min(340, width - 8); }
        private int panelHeight() { return Math.min(220, height - 8); }
        // Text rows fit between the title bar and the bottom edge, 10 px each.
        private int visibleRows() { return Math.max(1, (panelHeight() - 38) / 10); }

        @Override
        protected void init() {
            clearWidgets();
            int left = left(), top = top();
            for (int i = 0; i < chapters.size(); i++) {
                int index = i;
                Button button = NodeWorksTheme.button(chapters.get(i).modId(), left + 6, top + 30 + i * 22, 88, () -> {
                    chapter = index; scroll = 0; init();
                });
                // The open chapter is shown greyed out.
                button.active = i != chapter;
                addRenderableWidget(button);
            }
            addRenderableWidget(NodeWorksTheme.button("Done", left + 6, top + panelHeight() - 26, 88, this::onClose));
            layout();
        }

        /** Rebuilds the text rows of the open chapter for the current text width. */
        private void layout() {
            lines.clear();
            if (chapters.isEmpty()) { lines.add(new Line("No guide chapters installed", 0xffb2b8c0)); return; }
            int wrap = panelWidth() - 114;
            for (GuideContent.Topic topic : chapters.get(chapter).topics()) {
                lines.add(new Line(topic.id().toUpperCase(Locale.ROOT), 0xfff29b38));
                // Paragraphs are translation keys; an untranslated key shows as itself.
                for (String paragraph : topic.paragraphs()) wrap(Component.translatable(paragraph).getString(), wrap);
                if (!topic.recipes().isEmpty()) lines.add(new Line("Recipes:", 0xffb2b8c0));
                for (ResourceLocation recipe : topic.recipes()) lines.add(new Line("  " + recipe, 0xffb2b8c0));
                lines.add(new Line("", 0));
            }
        }

        private void wrap(String text, int wrap) {
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (font.width(next) <= wrap || line.isEmpty()) { line.setLength(0); line.append(next); continue; }
                lines.add(new Line(font.plainSubstrByWidth(line.toString(), wrap), 0xfff2f3f5));
                line.setLength(0); line.append(word);
            }
            if (!line.isEmpty()) lines.add(new Line(font.plainSubstrByWidth(line.toString(), wrap), 0xfff2f3f5));
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
            super.renderBackground(g, mouseX, mouseY, delta);
            int left = left(), top = top(), w = panelWidth(), h = panelHeight();
            OmniMachineChrome.background(g, left, top, w, h);
            g.fill(left + 1, top + 1, left + w - 1, top + 24, 0xff25282e);
            g.fill(left + 99, top + 28, left + 100, top + h - 4, 0xff50565e);
            super.render(g, mouseX, mouseY, delta);
            String heading = chapters.isEmpty() ? title.getString() : title.getString() + " · " + chapters.get(chapter).modId();
            g.drawString(font, heading, left + 8, top + 8, 0xfff29b38, false);
            int rows = visibleRows();
            for (int i = 0; i < rows && scroll + i < lines.size(); i++) {
                Line line = lines.get(scroll + i);
                if (!line.text().isEmpty()) g.drawString(font, line.text(), left + 106, top + 30 + i * 10, line.color(), false);
            }
            // Row range shown when the chapter is longer than the view.
            if (lines.size() > rows) g.drawString(font, (scroll + 1) + "-" + Math.min(lines.size(), scroll + rows) + " / " + lines.size(),
                    left + w - 60, top + 8, 0xffb2b8c0, false);
        }

        @Override
        public boolean mouseScrolled(double x, double y, double dx, double dy) {
            // One wheel step moves three rows, clamped so the last row stays at the bottom.
            scroll = Math.clamp(scroll - (int) Math.signum(dy) * 3, 0, Math.max(0, lines.size() - visibleRows()));
            return true;
        }

        @Override public boolean isPauseScreen() { return false; }
        /** Left empty because render draws the background once, under the panel. */
        @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {}
    }
}
