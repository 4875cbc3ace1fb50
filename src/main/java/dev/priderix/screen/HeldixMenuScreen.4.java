package dev.priderix.screen;
import com.mojang.blaze3d.Blaze3D;

import dev.priderix.PrideRix;
import dev.priderix.account.AccountSwitcher;
import dev.priderix.account.LauncherLink;
import dev.priderix.addon.AddonStore;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.Capes;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.module.HudModule;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.QuickModules;
import dev.priderix.module.Setting;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * Menu screen whose content area is a list of Row objects rebuilt from the current page, tab and
 * open detail view (module, chat or profile).
 */
public class HeldixMenuScreen extends ShellScreen {

	/** Filterreiter der Modulseite. */
	private enum Filter {
		ALL("Alle", "modules"),
		HUD("HUD", "hud"),
		FEATURES("Funktionen", "sparkles"),
		ADDONS("Addons", "addons");

		final String label;
		final String icon;

		Filter(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}

		/**
		 * A null source() marks a built-in module. HUD and FEATURES split the built-in modules
		 * between them, ADDONS takes every module that has a source, and ALL matches everything.
		 */
		boolean matches(dev.priderix.module.Module module) {
			return switch (this) {
				case ALL -> true;
				case HUD -> module instanceof HudModule && module.source() == null;
				case FEATURES -> !(module instanceof HudModule) && module.source() == null;
				case ADDONS -> module.source() != null;
			};
		}
	}

	/** Reiter der Cape-Seite. */
	private enum CapeTab {
		HELDIX("Heldix-Capes", "cape"),
		CUSTOM("Eigene Capes", "image"),
		OPTIONS("Optionen", "options");

		final String label;
		final String icon;

		CapeTab(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	/** Reiter der Cosmetics-Seite; {@code slot} ist null beim Optionen-Reiter. */
	private enum CosmeticTab {
		HEAD("Kopf", "star", "head"),
		BACK("R\u00fccken", "cape", "back"),
		AURA("Aura", "sparkles", "aura"),
		COMPANION("Begleiter", "user", "companion"),
		OPTIONS("Optionen", "options", null);

		final String label;
		final String icon;
		final String slot;

		CosmeticTab(String label, String icon, String slot) {
			this.label = label;
			this.icon = icon;
			this.slot = slot;
		}
	}

	private dev.priderix.module.Module openModule;
	private String searchText = "";
	private Filter filter = Filter.ALL;
	private CapeTab capeTab = CapeTab.HELDIX;
	/** Platzhalter-Kachel für „nichts angelegt“ in den Cape- und Cosmetic-Rastern. */
	private static final Object NO_CAPE = new Object();
	private String capeMessage;
	private boolean capeMessageOk;
	private long capeMessageAt;
	private CosmeticTab cosmeticTab = CosmeticTab.HEAD;
	private UUID openChat;
	private UUID openProfile;

	/** Eine Zeile im Inhaltsbereich des Menüs. */
	private interface Row {
		/** Höhe in Pixeln bei dieser Breite (Text umbricht). */
		int height(int width);

		/** Zeichnet die Zeile ab {@code (x, y)} mit Breite {@code w}. {@code mouseX/Y} für Hover-Effekte. */
		void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

		/** Linksklick. true = konsumiert. */
		default boolean click(double mouseX, double mouseY, int x, int y, int w) {
			// false lets the caller keep offering the click to other handlers.
			return false;
		}

		/** Rechtsklick. true = konsumiert. */
		default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		/** Abstand zur nächsten Zeile. */
		default int gapAfter() {
			return 6;
		}

		/** Rechteck {x, y, w, h} relativ zur Zeile, falls sie den Test besteht, sonst null. */
		default int[] find(Predicate<Row> match, int width) {
			// By default the whole row counts as the hit rectangle, from (0, 0) with the given
			// width and the row's own height.
			return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
		}
	}

	/** Kleine graue Zwischenüberschrift; optional mit Hinweis rechts. */
	private final class Section implements Row {
		private final String title;
		private final String hint;

		Section(String title, String hint) {
			this.title = title;
			this.hint = hint;
		}

		@Override
		public int height(int width) {
			return 18;
		}

		@Override
		public int gapAfter() {
			return 4;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			String head = title.toUpperCase(Locale.ROOT);
			Ui.text(g, head, x + 2, y + 8, 0xFF667186, Ui.Font.SMALL);
			if (hint != null) {
				// The hint starts 8 px after the uppercased title and is ellipsized to the width
				// left on the row.
				int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
				Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, 0xFF9BA6B8, Ui.Font.SMALL);
			}
		}
	}

	/** Umbrochener Fließtext in einer Farbe. */
	private final class Text implements Row {
		private final String text;
		private final int color;

		Text(String text, int color) {
			this.text = text;
			this.color = color;
		}

		@Override
		public int height(int width) {
			// Must match draw: text wraps at width minus 4 (2 px padding each side), lines step 11
			// px, and the top offset is 2 px. For example, 3 lines give 3 × 11 + 2 = 35 px.
			return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			int lineY = y + 2;
			for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
				g.text(font, line, x + 2, lineY, color, false);
				lineY += 11;
			}
		}
	}

	@Override
	protected String subtitle() {
		// Priority here is module, then chat, then profile. buildRows checks chat, then profile,
		// then module.
		if (openModule != null) {
			return openModule.source() != null ? "Addon: " + openModule.source() : "Einstellungen des Moduls";
		}
		if (openChat != null) {
			Social.Friend friend = friendOf(openChat);
			if (friend == null) {
				return "Nicht mehr in deiner Freundesliste";
			}
			// A typing indicator replaces the friend's activity while one is reported.
			return Messages.typing(openChat) ? "schreibt \u2026" : friend.activity();
		}
		if (openProfile != null) {
			Social.Friend friend = friendOf(openProfile);
			// With a nickname set, the real name is put in front so the profile still shows who it
			// is.
			return friend == null ? "Nicht mehr in deiner Freundesliste"
				: friend.nickname() != null ? friend.name() + " \u00b7 " + friend.activity() : friend.activity();
		}
		return switch (page) {
			case MODULES -> {
				long on = ModuleManager.all().stream().filter(dev.priderix.module.Module::isEnabled).count();
				yield on + " von " + ModuleManager.all().size() + " Modulen aktiv";
			}
			case CAPE -> "Dein Cape in der Third-Person-Ansicht (F5)";
			case COSMETICS -> Cosmetics.serviceProblem() == null
				? "H\u00fcte, Fl\u00fcgel, Partikel und Begleiter \u2013 f\u00fcr alle PrideRix-Spieler"
				: Social.state() == Social.State.OFFLINE_ACCOUNT ? "Nur mit Microsoft-Konto"
				: "Braucht den Heldix-Dienst";
			case WAYPOINTS -> minecraft.level == null ? "In einer Welt oder auf einem Server" : Waypoints.worldName(minecraft);
			case FRIENDS, PARTY, MESSAGES, REQUESTS, PRIVACY -> switch (Social.state()) {
				case ONLINE -> {
					// Within the ONLINE state, each social page has its own subtitle. FRIENDS
					// falls through to the online count at the end.
					if (page == Shell.Page.PARTY) {
						Party.State party = Party.party();
						if (party == null) {
							yield Party.invites().isEmpty() ? "Spielt zusammen mit bis zu 8 Freunden"
								: Party.invites().size() == 1 ? "1 Einladung"
								: Party.invites().size() + " Einladungen";
						}
						Party.Member leader = party.leaderMember();
						// A party whose leader is not among the members shows "?" instead of a
						// name.
						yield party.members().size() + " von " + party.max() + " \u00b7 Leiter: "
							+ (leader != null ? leader.name() : "?");
					}
					if (page == Shell.Page.MESSAGES) {
						int unread = Messages.unreadTotal();
						yield unread == 0 ? "Mit deinen Freunden schreiben"
							: unread == 1 ? "1 ungelesene Nachricht" : unread + " ungelesene Nachrichten";
					}
					if (page == Shell.Page.REQUESTS) {
						int open = Social.incoming().size() + Social.outgoing().size();
						yield open == 0 ? "Keine offenen Anfragen"
							: open == 1 ? "1 offene Anfrage" : open + " offene Anfragen";
					}
					if (page == Shell.Page.PRIVACY) {
						yield "Was andere PrideRix-Spieler von dir sehen";
					}
					long online = Social.friends().stream().filter(Social.Friend::online).count();
					yield Social.friends().isEmpty() ? "Mit dem Heldix-Dienst verbunden"
						: online + " von " + Social.friends().size() + " Freunden online";
				}
				case CONNECTING -> "Verbinde \u2026";
				case ERROR -> "Keine Verbindung zum Heldix-Dienst";
				case OFFLINE_ACCOUNT -> "Nur mit Microsoft-Konto";
				case OFF -> "Heldix-Dienst ausgeschaltet";
				case DISABLED -> "Heldix-Dienst nicht eingerichtet";
			};
			case OVERVIEW -> null;
			case SHADER -> "Farbstile und Shader-Engine";
			case PERFORMANCE -> "Mehr FPS, weniger Last";
			case SETTINGS -> "Design, HUD und Tasten";
			case ADDONS -> installedSummary();
			case STORE -> switch (AddonStore.status()) {
				case READY -> AddonStore.entries().size() == 1 ? "1 Addon im Store"
					: AddonStore.entries().size() + " Addons im Store";
				case ERROR -> "Store nicht erreichbar";
				// Any store status other than READY or ERROR counts as still loading, provided the
				// store is available at all.
				default -> AddonStore.available() ? "Lade \u2026" : "Braucht den Heldix-Dienst";
			};
			case INFO -> "Versionen und geladene Mods";
			// The current user name is shown only when account switching is available. Otherwise
			// the text says whether the launcher link exists.
			case ACCOUNTS -> AccountSwitcher.available() ? "Du spielst als " + minecraft.getUser().getName()
				: LauncherLink.ready() ? "Im Launcher ausgeschaltet" : "Nur mit dem PrideRix-Launcher";
			default -> null;
		};
	}

	/** Stellt die Zeilen der aktuellen Ansicht zusammen: offener Chat, Profil, Modul oder Seite. */
	private List<Row> buildRows() {
		List<Row> list = new ArrayList<>();
		if (openChat != null) {
			buildChatRows(list);
			return list;
		}
		if (openProfile != null) {
			buildProfileRows(list);
			return list;
		}
		if (openModule != null) {
			list.add(new ModuleHeader(openModule));
			List<Setting> settings = openModule.settings();
			if (!settings.isEmpty()) {
				list.add(new Section("Einstellungen", null));
				list.add(new Group(settings.stream().map(setting -> new SettingRow(setting)).toList()));
			}
			List<Setting> keys = openModule.keys();
			if (!keys.isEmpty()) {
				list.add(new Section("Tasten", "Klick, dann die neue Taste dr\u00fccken"));
				list.add(new Group(keys.stream().map(setting -> new SettingRow(setting)).toList()));
			}
			// Pins the current module in a local for the toggle lambdas. Reading the field later
			// would act on whatever module is open at that time.
			dev.priderix.module.Module module = openModule;
			list.add(new Section("Schnellzugriff", null));
			list.add(new Group(List.of(new SettingRow(new Setting.Toggle("In den Schnellschaltern",
				"Auf der \u00dcbersicht und im Pausemen\u00fc direkt umschalten",
				() -> QuickModules.contains(module), on -> QuickModules.set(module, on))))));
			return list;
		}
		switch (page) {
			case MODULES -> buildModuleRows(list);
			case CAPE -> buildCapeRows(list);
			case COSMETICS -> buildCosmeticRows(list);
			case WAYPOINTS -> buildWaypointRows(list);
			case FRIENDS -> buildFriendRows(list);
			case PARTY -> buildPartyRows(list);
			case MESSAGES -> buildMessageRows(list);
			case REQUESTS -> buildRequestRows(list);
			case PRIVACY -> buildPrivacyRows(list);
			case OVERVIEW -> buildOverviewRows(list);
			case SHADER -> buildShaderRows(list);
			case PERFORMANCE -> buildPerformanceRows(list);
			case SETTINGS -> buildSettingsRows(list);
			case ADDONS -> buildAddonRows(list);
			case STORE -> buildStoreRows(list);
			case INFO -> buildInfoRows(list);
			case ACCOUNTS -> buildAccountRows(list);
			default -> {
			}
		}
		return list;
	}

	private void buildModuleRows(List<Row> list) {
		// The current filter may not be offered by filters(). In that case fall back to ALL so the
		// grid is never filtered by a hidden tab.
		if (!filters().contains(filter)) {
			filter = Filter.ALL;
		}
		List<dev.priderix.module.Module> modules = new ArrayList<>();
		// Trimmed and lowercased with Locale.ROOT, so matching does not depend on the system
		// locale. An empty query lets every module through the text test.
		String query = searchText.trim().toLowerCase(Locale.ROOT);
		for (dev.priderix.module.Module module : ModuleManager.all()) {
			// && binds tighter than ||. A module is skipped when the filter rejects it, or when a
			// query is set and neither its name nor its description contains it.
			if (!filter.matches(module) || !query.isEmpty() && !module.name().toLowerCase(Locale.ROOT).contains(query)
				&& !module.description().toLowerCase(Locale.ROOT).contains(query)) {
				continue;
			}
			modules.add(module);
		}
		if (modules.isEmpty()) {
			// The empty state depends on whether a search was typed. The message quotes the
			// trimmed input in its original casing.
			list.add(query.isEmpty()
				? new EmptyState("modules", "Keine Module", "In diesem Bereich gibt es noch keine Module.")
				: new EmptyState("search", "Nichts gefunden",
				"Kein Modul passt zu \u201e" + searchText.trim() + "\u201c."));
		} else {
			list.add(new ModuleGrid(modules));
		}
	}

	private void buildCapeRows(List<Row> list) {
		HeldixConfig.Data config = HeldixConfig.get();
		// The options tab has no preview figure. The other two tabs start with the showcase.
		if (capeTab != CapeTab.OPTIONS) {
			list.add(new CapeShowcase());
		}
		switch (capeTab) {
			case HELDIX -> {
				List<Object> builtin = new ArrayList<>();
				builtin.add(NO_CAPE);
				builtin.addAll(Capes.builtin());
				// Nur Fehlermeldungen, höchstens 8 Sekunden lang
				if (capeMessage != null && !capeMessageOk && System.currentTimeMillis() - capeMessageAt < 8000L) {
					list.add(new Notice("warning", capeMessage, 0xFFFBBF24));
				}
				list.add(new Section("Heldix-Capes", Capes.builtin().size() + " Motive"));
				list.add(new CapeGrid(builtin));
				List<Capes.Cape> catalog = Capes.catalog();
				if (!catalog.isEmpty()) {
					list.add(new Section("Aus dem Katalog",
						catalog.size() + (catalog.size() == 1 ? " Cape" : " Capes")));
					list.add(new CapeGrid(new ArrayList<>(catalog)));
				}
			}
			case CUSTOM -> {
				List<Capes.Cape> custom = Capes.custom();
				// Unlike the Heldix tab, this tab also shows success messages, with a check icon
				// and green colour.
				if (capeMessage != null && System.currentTimeMillis() - capeMessageAt < 8000L) {
					list.add(new Notice(capeMessageOk ? "check" : "warning", capeMessage,
						capeMessageOk ? 0xFF34D399 : 0xFFFBBF24));
				}
				if (custom.isEmpty()) {
					list.add(new EmptyState("image", "Noch keine eigenen Capes",
						"Zieh ein PNG-Bild ins Fenster oder leg es in den Ordner heldix-capes."));
				} else {
					list.add(new Section("Eigene Capes", custom.size() + (custom.size() == 1 ? " Bild" : " Bilder")));
					list.add(new CapeGrid(new ArrayList<>(custom)));
				}
				list.add(new Section("Bilder", null));
				list.add(new Group(List.of(new SettingRow(new Setting.Action("Ordner heldix-capes",
					"Im Spielordner dieser Instanz", "\u00d6ffnen", () -> {
					try {
						// If creating the folder fails, the failure is only logged. openPath is
						// still called with the same path.
						Files.createDirectories(Capes.directory());
					} catch (Exception e) {
						PrideRix.LOGGER.warn("Cape-Ordner nicht anlegbar", e);
					}
					Blaze3D.openPath(Capes.directory());
				})), new SettingRow(new Setting.Action("Neu einlesen",
					"Nach dem Hinzuf\u00fcgen oder L\u00f6schen von Bildern", "Aktualisieren", () -> {
					Capes.reloadCustom();
					int count = Capes.custom().size();
					// The message shows once per click. capeMessageOk is true only when at least
					// one image was found, and capeMessageAt starts the 8-second window.
					capeMessage = count == 0 ? "Keine Bilder im Ordner gefunden"
						: count + (count == 1 ? " eigenes Cape gefunden" : " eigene Capes gefunden");
					capeMessageOk = count > 0;
					capeMessageAt = System.currentTimeMillis();
				})))));
				list.add(new Text("Cape-Vorlagen (64 \u00d7 32 oder gr\u00f6\u00dfer im selben Format) werden direkt \u00fcbernommen, andere Bilder kommen auf die R\u00fcckseite. Eigene Bilder siehst nur du.",
					0xFF667186));
			}
			case OPTIONS -> {
				list.add(new Section("Darstellung", "f\u00fcr alle Capes"));
				list.add(new Group(List.of(new SettingRow(configToggle("Wehender Stoff",
						"Das Cape weht und wirft Wellen wie Stoff, statt als starre Platte zu schwingen",
						() -> config.capeCloth, v -> config.capeCloth = v)),
					new SettingRow(configToggle("Animation",
						"Die Heldix-Capes bewegen sich (Flammen, Sterne, Polarlicht \u2026)",
						() -> config.capeAnimation, v -> config.capeAnimation = v)),
					new SettingRow(configToggle("Leuchtende Details",
						"Funken, Sterne und Neon leuchten auch im Dunkeln", () -> config.capeGlow,
						v -> config.capeGlow = v)),
					new SettingRow(configToggle("Elytra im Cape-Design",
						"Die Fl\u00fcgel zeigen dasselbe Motiv wie das Cape", () -> config.capeElytra,
						v -> config.capeElytra = v)))));
				// Other players can see the cape only when the service is not DISABLED, OFF or
				// OFFLINE_ACCOUNT. In those states the cape is only visible to the player.
				String who = Social.state() != Social.State.DISABLED
					&& Social.state() != Social.State.OFFLINE_ACCOUNT && Social.state() != Social.State.OFF
					? "Andere PrideRix-Spieler sehen dein Heldix-Cape (einstellbar unter Freunde \u2192 Privatsph\u00e4re); eigene Bilder siehst nur du. "
					: "Das Cape siehst nur du, z. B. in der Third-Person-Ansicht (F5) und im Inventar. ";
				list.add(new Notice("info",
					who + "Unter Optionen \u2192 Skin-Anpassung muss \u201eUmhang\u201c eingeschaltet sein.",
					0xFF93C5FD));
			}
			default -> {
			}
		}
	}

	private void buildCosmeticRows(List<Row> list) {
		HeldixConfig.Data config = HeldixConfig.get();
		// OPTIONS is the only tab with a null slot. Returning here keeps the null slot away from
		// the showcase, the catalog and slotName.
		if (cosmeticTab == CosmeticTab.OPTIONS) {
			list.add(new Section("Anzeige", "f\u00fcr alle Cosmetics"));
			list.add(new Group(List.of(new SettingRow(configToggle("Cosmetics anderer zeigen",
					"H\u00fcte, Fl\u00fcgel, Begleiter und Partikel anderer PrideRix-Spieler",
					() -> config.cosmeticsOthers, v -> config.cosmeticsOthers = v)),
				new SettingRow(configToggle("Auren anderer zeigen",
					"Auren anderer Spieler; deine eigenen siehst du immer", () -> config.cosmeticParticlesOthers,
					v -> config.cosmeticParticlesOthers = v)),
				new SettingRow(configToggle("Hut \u00fcber Helm zeigen",
					"Mit Helm sitzt dein Hut dar\u00fcber; aus: mit Helm wird er ausgeblendet",
					() -> config.cosmeticHatOverHelmet, v -> config.cosmeticHatOverHelmet = v)))));
			list.add(new Notice("info",
				"Andere PrideRix-Spieler sehen deine Cosmetics, solange unter Freunde \u2192 Privatsph\u00e4re \u201eF\u00fcr andere erkennbar\u201c an ist. Du selbst siehst sie in der Third-Person-Ansicht (F5) und im Inventar; mit F1 sind sie ausgeblendet.",
				0xFF93C5FD));
			return;
		}
		String slot = cosmeticTab.slot;
		list.add(new CosmeticShowcase(slot));
		addPageMessage(list);
		String problem = Cosmetics.serviceProblem();
		if (problem != null) {
			Notice notice = new Notice("warning", problem, 0xFFFBBF24);
			// An "Einschalten" button is offered only when the service is switched off. Other
			// problems show the text alone.
			if (Social.state() == Social.State.OFF) {
				notice.action("Einschalten", () -> Social.setEnabled(true));
			}
			list.add(notice);
		}
		List<CosmeticCatalog.Item> items = CosmeticCatalog.items(slot);
		switch (CosmeticCatalog.status()) {
			case LOADING -> {
				// Items already loaded are still shown while the catalog reloads. The loading
				// notice appears only when none are available.
				if (items.isEmpty()) {
					list.add(new Notice("refresh", "Lade den Cosmetics-Katalog \u2026", 0xFF93C5FD));
				}
			}
			case ERROR -> list.add(new Notice("warning",
				CosmeticCatalog.error() != null ? CosmeticCatalog.error()
					: "Der Cosmetics-Katalog ist gerade nicht erreichbar.", 0xFFF87171)
				.action("Erneut versuchen", () -> CosmeticCatalog.refresh(true)));
			default -> {
			}
		}
		// The "nothing in catalog" state is shown only once loading succeeded. While loading or
		// after an error the method returns without a grid.
		if (items.isEmpty()) {
			if (CosmeticCatalog.status() == CosmeticCatalog.Status.READY) {
				list.add(new EmptyState("sparkles", "Noch nichts im Katalog",
					"F\u00fcr \u201e" + Cosmetics.slotName(slot)
						+ "\u201c hat das PrideRix-Team noch keine Cosmetics ver\u00f6ffentlicht."));
			}
			return;
		}
		list.add(new Section(Cosmetics.slotName(slot), items.size() + (items.size() == 1 ? " Cosmetic" : " Cosmetics")));
		List<Object> entries = new ArrayList<>();
		entries.add(NO_CAPE);
		entries.addAll(items);
		list.add(new CosmeticGrid(slot, entries));
		list.add(new Text("Fahr mit der Maus \u00fcber eine Kachel, um sie an deiner Figur zu sehen; ein Klick legt sie an. Deine Auswahl gilt auch im Launcher und auf der Webseite.",
			0xFF667186));
	}

	/** Hinweis für Cosmetics, die erst über Einladungen freigeschaltet werden. */
	private static String unlockText(String name) {
		return "\u201e" + name
			+ "\u201c ist eine Belohnung f\u00fcr Einladungen: Lade Freunde zu PrideRix ein (Freunde \u2192 Freunde einladen), dann schaltest du es frei.";
	}
}
