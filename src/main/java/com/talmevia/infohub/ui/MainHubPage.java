package com.talmevia.infohub.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.service.GlobalSearchService;
import com.talmevia.infohub.ui.commands.CommandCategoriesPage;
import com.talmevia.infohub.ui.commands.CommandDetailPage;
import com.talmevia.infohub.ui.commands.ParameterInputPage;
import com.talmevia.infohub.ui.custom.CustomPageRenderer;
import com.talmevia.infohub.ui.faq.FaqCategoriesPage;
import com.talmevia.infohub.ui.faq.FaqListPage;
import com.talmevia.infohub.ui.rules.RulesCategoriesPage;
import com.talmevia.infohub.ui.rules.RulesListPage;
import com.talmevia.infohub.ui.serverinfo.ServerInfoPage;
import com.talmevia.infohub.ui.team.TeamPage;
import com.talmevia.infohub.util.IconUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Hub principal del plugin con panel de búsqueda, sidebar de atajos y secciones de contenido.
 */
public class MainHubPage extends InteractiveCustomUIPage<MainHubPage.PageEventData> {

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    private String currentSearchQuery = "";
    /**
     * Row i on screen shows currentResults.get(i), and ResultIndex from a click is an index into
     * this list.
     */
    private List<SearchResultItem> currentResults = new ArrayList<>();

    /**
     * The #Result0 to #Result5 rows are both bound and filled using this count, and it also caps
     * the total across all result types.
     */
    private static final int MAX_SEARCH_RESULTS = 6;
    private static final int MAX_CUSTOM_SLOTS = 8;
    private static final int MAX_ANNOUNCEMENTS = 3;

    /**
     * Crea la página con todas las dependencias necesarias.
     */
    public MainHubPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    /**
     * Construye la página con secciones, búsqueda y sidebar de accesos rápidos.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
        ui.append("Pages/InfoHub/MainHubWithSidebar.ui");

        // Título
        String title = plugin.getPluginConfig().getMainConfig().display.hubTitle;
        ui.set("#MainContent #Title #TitleLabel.Text", title.toUpperCase());

        // Banner
        if (plugin.getBannerService().hasBanner()) {
            plugin.getBannerService().sendToPlayer(playerRef);
            String bgPath = plugin.getBannerService().getBannerAssetPath(playerRef.getUuid());
            if (bgPath != null) {
                ui.set("#BannerContainer.Visible", true);
                // String.replace removes every occurrence of "UI/Custom/", not only a leading one.
                String uiPath = bgPath.replace("UI/Custom/", "");
                PatchStyle bgStyle = new PatchStyle();
                bgStyle.setTexturePath(Value.of(uiPath));
                ui.setObject("#BannerImage.Background", bgStyle);
            }
        }

        // Bienvenida
        String playerName = player.getPlayerRef().getUsername();
        // Only the {player} placeholder is substituted, using the player's username.
        String welcomeText = plugin.translate("hub.welcome").replace("{player}", playerName);
        ui.set("#WelcomeSection #WelcomeLabel.Text", welcomeText);
        ui.set("#SearchSection #SearchBox.PlaceholderText", plugin.translate("hub.search.placeholder"));

        // Secciones y anuncios
        buildSectionButtons(ui, events);
        buildCustomPageButtons(ui, events);
        buildAnnouncements(ui);

        // Sidebar de accesos rápidos
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);

        bindEvents(events);
        });
    }

    @SuppressWarnings("null")
    private void buildSectionButtons(UICommandBuilder ui, UIEventBuilder events) {
        InfoHubConfig.MainConfig mainConfig = plugin.getPluginConfig().getMainConfig();

        // Filtrar y ordenar secciones por prioridad
        List<Map.Entry<String, InfoHubConfig.SectionConfig>> sortedSections = mainConfig.sections.entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue().enabled)
                .sorted(Comparator.comparingInt(e -> e.getValue().priority))
                .toList();

        // IDs de los botones de secciones - estructura en grid de 2 columnas x 3 filas
        // Fila 1: Commands, Rules
        // Fila 2: FAQ, ServerInfo
        // Fila 3: Team
        String[] buttonIds = new String[] {
            "#SectionsContainer #Row1 #CommandsButton",
            "#SectionsContainer #Row1 #RulesButton",
            "#SectionsContainer #Row2 #FaqButton",
            "#SectionsContainer #Row2 #ServerInfoButton",
            "#SectionsContainer #Row3 #TeamButton"
        };

        // IDs de los elementos dentro de cada botón
        String[] iconIds = new String[] { "#CommandsIcon", "#RulesIcon", "#FaqIcon", "#ServerInfoIcon", "#TeamIcon" };
        String[] labelIds = new String[] { "#CommandsLabel", "#RulesLabel", "#FaqLabel", "#ServerInfoLabel", "#TeamLabel" };
        String[] descIds = new String[] { "#CommandsDesc", "#RulesDesc", "#FaqDesc", "#ServerInfoDesc", "#TeamDesc" };

        // Primero ocultar todos los botones
        for (String buttonId : buttonIds) {
            // Every button is hidden first, so slots left unfilled by the loop stay hidden.
            ui.set(buttonId + ".Visible", false);
        }

        // Llena los slots dinámicamente (máximo 5 secciones built-in)
        boolean[] slotFilled = new boolean[buttonIds.length];
        int slot = 0;
        for (Map.Entry<String, InfoHubConfig.SectionConfig> entry : sortedSections) {
            // At most five built-in sections are shown. A section denied by permission hits
            // continue before slot++, so it takes no slot and the next one moves up.
            if (slot >= buttonIds.length)
                break;

            String sectionId = entry.getKey();
            InfoHubConfig.SectionConfig sectionConfig = entry.getValue();

            // Verifica permisos
            if (!plugin.getPermissionService().canAccessSection(player.getPlayerRef(), sectionId)) {
                continue;
            }

            // Slots are filled in priority order, not by section name. The element called
            // #CommandsButton holds whichever permitted section comes first, and the bound Section
            // value decides what opens on click.
            String buttonId = buttonIds[slot];

            // Mostrar este botón
            ui.set(buttonId + ".Visible", true);
            slotFilled[slot] = true;

            // Establece el icono
            if (sectionConfig.icon != null && !sectionConfig.icon.isEmpty()) {
                ui.set(buttonId + " " + iconIds[slot] + ".ItemId", IconUtils.normalize(sectionConfig.icon));
            }

            // Establece el título
            ui.set(buttonId + " " + labelIds[slot] + ".Text", plugin.translate("hub.section." + sectionId).toUpperCase());

            // Establece la descripción
            String description = getSectionDescription(sectionId);
            ui.set(buttonId + " " + descIds[slot] + ".Text", description);

            // Vincula el evento de clic
            events.addEventBinding(CustomUIEventBindingType.Activating, buttonId, EventData.of("Section", sectionId), false);

            slot++;
        }

        // Muestra/oculta las filas según slots ocupados
        // Layout: Row1=[Commands, Rules], Row2=[FAQ, ServerInfo], Row3=[Team]
        String base = "#SectionsContainer";

        boolean row1Has = slotFilled[0] || slotFilled[1];
        boolean row2Has = slotFilled[2] || slotFilled[3];
        boolean row3Has = slotFilled[4];

        // Row1 có contenu
        ui.set(base + " #Row1.Visible", row1Has);
        ui.set(base + " #Row1Sep.Visible", row1Has);
        // Slots fill left to right with no gaps, so a row never has a right button without a left
        // one. The placeholder takes up the empty right half when only the left button is used.
        ui.set(base + " #Row1Placeholder.Visible", slotFilled[0] && !slotFilled[1]);

        // Row2 có contenu
        ui.set(base + " #Row2.Visible", row2Has);
        ui.set(base + " #Row2Sep.Visible", row2Has);
        ui.set(base + " #Row2Placeholder.Visible", slotFilled[2] && !slotFilled[3]);

        // Gap giữa Row1 và Row2
        ui.set(base + " #Row1Gap.Visible", row1Has && row2Has);

        // Row3 có contenu (Team = dernière section, pas de gap après)
        ui.set(base + " #Row3.Visible", row3Has);
        ui.set(base + " #Row3Sep.Visible", row3Has);
        // Row 3 has a single button, so its placeholder is shown whenever the row is.
        ui.set(base + " #Row3 #TeamPlaceholder.Visible", row3Has);

        // Gap entre Row2 et Row3
        ui.set(base + " #Row2Gap.Visible", row2Has && row3Has);
    }

    /**
     * Obtiene la descripcion dinamica para una seccion.
     */
    private String getSectionDescription(String sectionId) {
        // The commands count depends on this player's access. The other counts come from config,
        // and serverinfo uses fixed text. Any other id reads the "hub.<id>.desc" key.
        return switch (sectionId) {
            case "commands" -> {
                int count = plugin.getCommandDiscoveryService().getCommandsForPlayer(player.getPlayerRef()).size();
                yield plugin.translate("hub.commands.count").replace("{count}", String.valueOf(count));
            }
            case "rules" -> {
                int count = plugin.getPluginConfig().getRulesConfig().countTotalRules();
                yield plugin.translate("hub.rules.count").replace("{count}", String.valueOf(count));
            }
            case "faq" -> {
                int count = plugin.getPluginConfig().getFaqConfig().countTotalEntries();
                yield plugin.translate("hub.faq.count").replace("{count}", String.valueOf(count));
            }
            case "team" -> {
                int count = plugin.getPluginConfig().getTeamConfig().countMembers();
                yield plugin.translate("hub.team.count").replace("{count}", String.valueOf(count));
            }
            case "serverinfo" -> plugin.translate("hub.serverinfo.count");
            default -> plugin.translate("hub." + sectionId + ".desc");
        };
    }

    /**
     * Construye los botones de paginas personalizadas en el hub.
     */
    @SuppressWarnings("null")
    private void buildCustomPageButtons(UICommandBuilder ui, UIEventBuilder events) {
        CustomPagesConfig customPagesConfig = plugin.getPluginConfig().getCustomPagesConfig();
        // With no custom page config, none of the custom container elements are touched and the
        // layout's defaults stay in place.
        if (customPagesConfig == null || customPagesConfig.pages == null) return;

        // Filtrar páginas que se muestran en hub, habilitadas, y ordenar por prioridad
        List<CustomPagesConfig.CustomPage> hubPages = customPagesConfig.pages.stream()
            .filter(p -> p.showInHub && !p.hidden)
            .sorted(Comparator.comparingInt(p -> p.priority))
            .toList();

        // With no hub pages, the separator and label below are also left unset.
        if (hubPages.isEmpty()) return;

        // IDs de los elementos de la página personalizada
        String base = "#CustomPagesContainer";
        String[] customButtonIds = new String[] {
            base + " #CRow0 #CustomButton1", base + " #CRow0 #CustomButton2",
            base + " #CRow1 #CustomButton3", base + " #CRow1 #CustomButton4",
            base + " #CRow2 #CustomButton5", base + " #CRow2 #CustomButton6",
            base + " #CRow3 #CustomButton7", base + " #CRow3 #CustomButton8"
        };
        String[] customIconIds = new String[] {
            "#CustomIcon1", "#CustomIcon2", "#CustomIcon3", "#CustomIcon4",
            "#CustomIcon5", "#CustomIcon6", "#CustomIcon7", "#CustomIcon8"
        };
        String[] customLabelIds = new String[] {
            "#CustomLabel1", "#CustomLabel2", "#CustomLabel3", "#CustomLabel4",
            "#CustomLabel5", "#CustomLabel6", "#CustomLabel7", "#CustomLabel8"
        };
        String[] customDescIds = new String[] {
            "#CustomDesc1", "#CustomDesc2", "#CustomDesc3", "#CustomDesc4",
            "#CustomDesc5", "#CustomDesc6", "#CustomDesc7", "#CustomDesc8"
        };

        int customSlot = 0;

        // Llena los slots personalizados
        for (CustomPagesConfig.CustomPage page : hubPages) {
            // MAX_CUSTOM_SLOTS must not exceed the eight ids in the arrays above, or
            // customButtonIds[customSlot] would go out of bounds.
            if (customSlot >= MAX_CUSTOM_SLOTS) break;

            // Verifica permisos
            if (page.permission != null && !page.permission.isEmpty()) {
                // An empty or null permission means the page is shown to everyone. A page skipped
                // here uses no slot.
                if (!player.getPlayerRef().hasPermission(page.permission)) {
                    continue;
                }
            }

            String buttonId = customButtonIds[customSlot];

            // Muestra el botón
            ui.set(buttonId + ".Visible", true);

            // Establece el icono
            if (page.icon != null && !page.icon.isEmpty()) {
                ui.set(buttonId + " " + customIconIds[customSlot] + ".ItemId", IconUtils.normalize(page.icon));
            }

            // Establece el título
            ui.set(buttonId + " " + customLabelIds[customSlot] + ".Text", page.title.toUpperCase());

            // Establece la descripción (contenido truncado o número de entradas)
            ui.set(buttonId + " " + customDescIds[customSlot] + ".Text", getCustomPageDescription(page));

            // Vincula el evento de clic
            events.addEventBinding(CustomUIEventBindingType.Activating, buttonId,
                EventData.of("Section", page.id), false);

            customSlot++;
        }

        // Muestra separador y etiqueta si hay páginas personalizadas
        ui.set("#CustomPagesSeparator.Visible", customSlot > 0);
        ui.set("#CustomSectionLabel.Text", plugin.translate("hub.custom_pages"));

        // Muestra filas usadas
        ui.set(base + " #CRow0.Visible", customSlot >= 1);
        ui.set(base + " #CGap0.Visible", customSlot >= 3);
        ui.set(base + " #CRow1.Visible", customSlot >= 3);
        ui.set(base + " #CGap1.Visible", customSlot >= 5);
        ui.set(base + " #CRow2.Visible", customSlot >= 5);
        ui.set(base + " #CGap2.Visible", customSlot >= 7);
        ui.set(base + " #CRow3.Visible", customSlot >= 7);

        // Muestra separadores de izquierda según número de botones
        // CRow0: 1-2 botones -> muestra sep con 2
        // CRow1: 3-4 botones -> muestra sep con 4
        // CRow2: 5-6 botones -> muestra sep con 6
        // CRow3: 7-8 botones -> muestra sep con 8
        ui.set(base + " #CRow0Sep.Visible", customSlot >= 2);
        ui.set(base + " #CRow1Sep.Visible", customSlot >= 4);
        ui.set(base + " #CRow2Sep.Visible", customSlot >= 6);
        ui.set(base + " #CRow3Sep.Visible", customSlot >= 8);

        // Muestra placeholder cuando número impar de botones en última fila
        if (customSlot > 0 && customSlot % 2 == 1) {
            // The last row holds buttons customSlot-2 and customSlot-1. For example, 5 buttons
            // gives lastRow = (5-1)/2 = 2, and the "#CRow2 #CRow2Placeholder" element is shown.
            int lastRow = (customSlot - 1) / 2;
            ui.set(base + " #CRow" + lastRow + " #CRow" + lastRow + "Placeholder.Visible", true);
        }
    }

    /**
     * Obtiene la descripcion para mostrar en un boton de pagina personalizada.
     */
    private String getCustomPageDescription(CustomPagesConfig.CustomPage page) {
        if (page.type == CustomPagesConfig.PageType.TEXT && page.content != null) {
            // Limpia los códigos de color para la descripción
            String plain = page.content.replaceAll("&[0-9a-fk-or]", "")
                    .replace("\n", " ");
            return truncate(plain, 40);
        } else if ((page.type == CustomPagesConfig.PageType.LIST ||
                page.type == CustomPagesConfig.PageType.FAQ_STYLE) && page.entries != null && !page.entries.isEmpty()) {
            // Only a non-empty LIST or FAQ_STYLE page shows an entry count. Any other case,
            // including TEXT with null content, falls back to the title.
            return plugin.translate("custom.entries_count").replace("{count}", String.valueOf(page.entries.size()));
        }
        return page.title;
    }

    /**
     * Construye la sección de anuncios según la configuración.
     */
    private void buildAnnouncements(UICommandBuilder ui) {
        ServerInfoConfig serverInfo = plugin.getPluginConfig().getServerInfoConfig();

        // The container is hidden explicitly in each empty case, so it never shows with no rows.
        if (serverInfo.announcements == null || serverInfo.announcements.isEmpty()) {
            ui.set("#AnnouncementsContainer.Visible", false);
            return;
        }

        // Filtra expirados y ordena por prioridad
        List<ServerInfoConfig.Announcement> activeAnnouncements = serverInfo.announcements.stream()
                .filter(a -> !isExpired(a))
                .sorted(Comparator.comparingInt(a -> a.priority))
                .limit(MAX_ANNOUNCEMENTS)
                .toList();

        if (activeAnnouncements.isEmpty()) {
            ui.set("#AnnouncementsContainer.Visible", false);
            return;
        }

        // Muestra el contenedor
        ui.set("#AnnouncementsContainer.Visible", true);

        // IDs de los elementos de anuncios
        // Cada anuncio está en un contenedor con separador, barra de color, título y texto
        for (int i = 0; i < MAX_ANNOUNCEMENTS; i++) {
            String baseId = "#AnnouncementsContainer #Announcement" + i;

            // Rows past the active count are hidden each time, so slots #Announcement0 to
            // #Announcement2 always reflect the current list.
            if (i < activeAnnouncements.size()) {
                ServerInfoConfig.Announcement announcement = activeAnnouncements.get(i);

                // Muestra el contenedor del anuncio (incluye el separador)
                ui.set(baseId + ".Visible", true);

                // Establece el título si existe
                if (announcement.title != null) {
                    ui.set(baseId + " #Title" + i + ".Text", announcement.title);
                }

                // Establece el texto
                ui.set(baseId + " #Text" + i + ".Text", announcement.text);

                // Obtiene el color según el tipo
                String barColor = getAnnouncementColor(announcement.type);
                // Establece el color de la barra izquierda
                ui.set(baseId + " #ColorBar" + i + ".Background", barColor);
                // Establece el color del título usando Style.TextColor
                ui.set(baseId + " #Title" + i + ".Style.TextColor", barColor);
            } else {
                // Oculta los elementos no utilizados
                ui.set(baseId + ".Visible", false);
            }
        }
    }

    /**
     * Obtiene el color hexadecimal segun el tipo de anuncio.
     */
    private String getAnnouncementColor(String type) {
        // A null or unrecognised type gets the default colour. Matching ignores case, so "Warning"
        // and "warning" are the same.
        if (type == null) return "#ffd700";
        return switch (type.toLowerCase()) {
            case "success" -> "#5cb85c";
            case "info" -> "#5bc0de";
            case "warning" -> "#f0ad4e";
            case "error", "danger" -> "#d9534f";
            case "update" -> "#9b59b6";
            default -> "#ffd700";
        };
    }

    /**
     * Verifica si un anuncio ya expiró.
     */
    private boolean isExpired(ServerInfoConfig.Announcement announcement) {
        if (announcement.expiresAt == null) return false;
        // La fecha de expiración todavía no se compara; ningún anuncio expira.
        return false;
    }

    /**
     * Indica si existe un anuncio activo.
     */
    private boolean hasActiveAnnouncement() {
        ServerInfoConfig serverInfo = plugin.getPluginConfig().getServerInfoConfig();
        if (serverInfo.announcements == null || serverInfo.announcements.isEmpty()) {
            return false;
        }
        // Unlike buildAnnouncements, this applies no limit or sort, because it only needs to know
        // whether at least one announcement remains.
        return serverInfo.announcements.stream().anyMatch(a -> !isExpired(a));
    }

    private void buildSearchResults(UICommandBuilder ui) {
        // Cleared before every rebuild so that positions in this list always match the #Result
        // rows last filled.
        currentResults.clear();
        // A query counts as a search only at two or more characters after trimming. A single
        // character, or clearing the box, restores the sections and announcements view.
        boolean isSearching = currentSearchQuery != null && currentSearchQuery.length() >= 2;
        boolean hasActiveAnnouncement = hasActiveAnnouncement();

        // Muestra/oculta el contenedor de resultados de búsqueda
        ui.set("#SearchResultsContainer.Visible", isSearching);

        // Muestra/oculta el contenedor de anuncios (se oculta durante búsqueda o si no hay anuncios activos)
        ui.set("#AnnouncementsContainer.Visible", !isSearching && hasActiveAnnouncement);

        // Muestra/oculta las secciones (se ocultan durante búsqueda)
        ui.set("#SectionsContainer.Visible", !isSearching);

        if (!isSearching) {
            return;
        }

        // Busca en todos los servicios
        GlobalSearchService.SearchResults results = plugin.getGlobalSearchService()
                .search(player.getPlayerRef(), currentSearchQuery);

        // Recolecta todos los resultados
        int resultIndex = 0;

        // Añade resultados de comandos
        for (GlobalSearchService.CommandResult cmd : results.getCommands()) {
            if (resultIndex >= MAX_SEARCH_RESULTS) break;
            currentResults.add(new SearchResultItem("command", cmd.name, cmd.name, cmd.description));
            resultIndex++;
        }

        // Añade resultados de FAQ
        for (GlobalSearchService.FaqResult faq : results.getFaqEntries()) {
            if (resultIndex >= MAX_SEARCH_RESULTS) break;
            currentResults.add(new SearchResultItem("faq", faq.id, faq.question, faq.categoryName, faq.categoryId));
            resultIndex++;
        }

        // Añade resultados de reglas
        for (GlobalSearchService.RuleResult rule : results.getRules()) {
            if (resultIndex >= MAX_SEARCH_RESULTS) break;
            currentResults.add(new SearchResultItem("rule", rule.id, rule.title, rule.categoryName, rule.categoryId));
            resultIndex++;
        }

        // Actualiza UI
        int totalCount = results.getTotalCount();
        ui.set("#SearchResultsContainer #ResultCount.Text",
                totalCount + " " + plugin.translate("hub.search.results"));

        // Muestra/oculta mensaje de sin resultados
        ui.set("#SearchResultsContainer #ResultsList #NoResults.Visible", currentResults.isEmpty());
        if (currentResults.isEmpty()) {
            ui.set("#SearchResultsContainer #ResultsList #NoResults #NoResultsLabel.Text",
                    plugin.translate("hub.search.no_results"));
        }

        // Actualiza cada entrada de resultado
        for (int i = 0; i < MAX_SEARCH_RESULTS; i++) {
            String entryId = "#SearchResultsContainer #ResultsList #Result" + i;

            if (i < currentResults.size()) {
                SearchResultItem item = currentResults.get(i);
                ui.set(entryId + ".Visible", true);
                ui.set(entryId + " #TypeLabel.Text", getTypeLabel(item.type));
                ui.set(entryId + " #TitleLabel.Text", getResultTitle(item));
                ui.set(entryId + " #DescLabel.Text", truncate(item.description, 50));

                // Establece el icono según el tipo
                String iconId = getTypeIcon(item.type);
                ui.set(entryId + " #IconBox #Icon.ItemId", iconId);
            } else {
                ui.set(entryId + ".Visible", false);
            }
        }
    }

    private String getTypeLabel(String type) {
        return switch (type) {
            case "command" -> plugin.translate("section.commands").toUpperCase();
            case "rule" -> plugin.translate("section.rules").toUpperCase();
            case "faq" -> plugin.translate("section.faq").toUpperCase();
            default -> type.toUpperCase();
        };
    }

    private String getTypeIcon(String type) {
        return switch (type) {
            case "command" -> "Deco_Scroll";
            case "rule" -> "Deco_Scroll";
            case "faq" -> "Deco_Book";
            default -> "Deco_Scroll";
        };
    }

    private String getResultTitle(SearchResultItem item) {
        if ("command".equals(item.type)) {
            // Only command titles get the leading slash. The stored id and title stay without it.
            return "/" + item.title;
        }
        return item.title;
    }

    private void bindEvents(UIEventBuilder events) {
        // Suivi du changement de texte dans la boîte de recherche
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#SearchSection #SearchBox",
                EventData.of("@Search", "#SearchSection #SearchBox.Value"),
                false);

        // Liaisons de clics de résultats de recherche
        for (int i = 0; i < MAX_SEARCH_RESULTS; i++) {
            String entryId = "#SearchResultsContainer #ResultsList #Result" + i;
            // The index is sent as a string, and handleDataEvent parses it back with
            // Integer.parseInt.
            events.addEventBinding(CustomUIEventBindingType.Activating, entryId,
                    EventData.of("ResultIndex", String.valueOf(i)), false);
        }
    }

    @SuppressWarnings("null")
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
        // Maneja el clic en sección
        if (data.section != null) {
            openSection(data.section, ref, store);
            return;
        }

        // Maneja el cambio de búsqueda (se activa en cada pulsación)
        if (data.searchQuery != null) {
            // The trimmed query is kept on this page instance so that later result clicks resolve
            // against the list built from it.
            currentSearchQuery = data.searchQuery.trim();

            // Actualiza solo el fragmento UI de búsqueda
            UICommandBuilder ui = new UICommandBuilder();
            buildSearchResults(ui);
            sendUpdate(ui, false);
            return;
        }

        // Maneja el clic en resultado de búsqueda
        if (data.resultIndex != null) {
            try {
                int index = Integer.parseInt(data.resultIndex);
                // ResultIndex is checked against the list from the most recent search, so a click
                // on a row the last update hid or emptied does nothing.
                if (index >= 0 && index < currentResults.size()) {
                    handleResultClick(currentResults.get(index), ref, store);
                }
            } catch (NumberFormatException ignored) {
            }
            return;
        }

        // Enlaces de sidebar - acciones rápidas
        if (data.quickCmd != null && !data.quickCmd.isEmpty()) {
            String cmd = data.quickCmd;

            // Comprueba si el comando necesita parámetros
            int pipeIndex = cmd.indexOf('|');
            String commandPart = pipeIndex > 0 ? cmd.substring(0, pipeIndex) : cmd;

            if (ParameterInputPage.hasPlaceholders(commandPart)) {
                // Abre la página de entrada de parámetros
                ParameterInputPage paramPage = new ParameterInputPage(plugin, player, playerRef, commandPart);
                player.getPageManager().openCustomPage(ref, store, paramPage);
            } else {
                // Ejecuta directamente
                SidebarHelper.executeQuickAction(player, data.quickCmd);
            }
            return;
        }
        });
    }

    private void handleResultClick(SearchResultItem item, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Navega al elemento específico del resultado de búsqueda
        switch (item.type) {
            case "command" -> {
                // Abre la página de detalle del comando
                CommandDetailPage detailPage = new CommandDetailPage(plugin, player, playerRef, item.id);
                player.getPageManager().openCustomPage(ref, store, detailPage);
            }
            case "rule" -> {
                // Abre la lista de reglas de la categoría del resultado
                if (item.categoryId != null && !item.categoryId.isEmpty()) {
                    RulesListPage rulesListPage = new RulesListPage(plugin, player, playerRef, item.categoryId);
                    player.getPageManager().openCustomPage(ref, store, rulesListPage);
                } else {
                    // Respaldo para categorías
                    RulesCategoriesPage rulesPage = new RulesCategoriesPage(plugin, player, playerRef);
                    player.getPageManager().openCustomPage(ref, store, rulesPage);
                }
            }
            case "faq" -> {
                // Abre la lista de FAQ de la categoría del resultado
                if (item.categoryId != null && !item.categoryId.isEmpty()) {
                    FaqListPage faqListPage = new FaqListPage(plugin, player, playerRef, item.categoryId);
                    player.getPageManager().openCustomPage(ref, store, faqListPage);
                } else {
                    // Respaldo para categorías
                    FaqCategoriesPage faqPage = new FaqCategoriesPage(plugin, player, playerRef);
                    player.getPageManager().openCustomPage(ref, store, faqPage);
                }
            }
        }
    }

    private void openSection(String sectionId, Ref<EntityStore> ref, Store<EntityStore> store) {
        InteractiveCustomUIPage<?> page = switch (sectionId) {
            case "commands" -> new CommandCategoriesPage(plugin, player, playerRef);
            case "rules" -> new RulesCategoriesPage(plugin, player, playerRef);
            case "faq" -> new FaqCategoriesPage(plugin, player, playerRef);
            case "serverinfo" -> new ServerInfoPage(plugin, player, playerRef);
            case "team" -> new TeamPage(plugin, player, playerRef);
            // Ids that are not built-in sections are looked up as custom pages. A custom page
            // whose id matches a built-in name opens the built-in page. An id that matches nothing
            // opens nothing.
            default -> {
                // Verifica si es una página personalizada
                CustomPagesConfig.CustomPage customPage = findCustomPage(sectionId);
                if (customPage != null) {
                    yield new CustomPageRenderer(plugin, player, playerRef, customPage);
                }
                yield null;
            }
        };
        if (page != null) {
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    /**
     * Busca una página personalizada por su id.
     * @param pageId El id de la página a buscar
     * @return La página encontrada o null si no existe
     */
    private CustomPagesConfig.CustomPage findCustomPage(String pageId) {
        CustomPagesConfig config = plugin.getPluginConfig().getCustomPagesConfig();
        if (config == null || config.pages == null) return null;
        return config.pages.stream()
            .filter(p -> p.id.equals(pageId))
            .findFirst()
            .orElse(null);
    }

    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        // Keeps maxLength-3 characters plus "...", so the result is exactly maxLength long. For
        // example, 45 characters with a limit of 40 gives 37 characters plus "...". maxLength must
        // be at least 3.
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * Elemento de resultado de búsqueda.
     */
    private static class SearchResultItem {
        /**
         * categoryId is null for command results, which use the four-argument constructor.
         */
        final String type;
        final String id;
        final String title;
        final String description;
        final String categoryId;

        SearchResultItem(String type, String id, String title, String description) {
            this(type, id, title, description, null);
        }

        SearchResultItem(String type, String id, String title, String description, String categoryId) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.description = description;
            this.categoryId = categoryId;
        }
    }

    /**
     * Datos de evento de la página principal.
     */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.<PageEventData>builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Section", Codec.STRING), (d, s) -> d.section = s, d -> d.section)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, a) -> d.action = a, d -> d.action)
                .addField(new KeyedCodec<>("@Search", Codec.STRING), (d, q) -> d.searchQuery = q, d -> d.searchQuery)
                .addField(new KeyedCodec<>("ResultIndex", Codec.STRING), (d, i) -> d.resultIndex = i, d -> d.resultIndex)
                .addField(new KeyedCodec<>("QuickCmd", Codec.STRING), (d, c) -> d.quickCmd = c, d -> d.quickCmd)
                .build();

        private String section;
        private String action;
        private String searchQuery;
        private String resultIndex;
        private String quickCmd;
    }
}
