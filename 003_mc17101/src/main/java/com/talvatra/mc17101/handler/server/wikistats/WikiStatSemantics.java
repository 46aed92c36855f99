/*
 * Builds fixed Swedish explanation sentences for statistics, keyed by stat key and item or block
 * registry name. sharedDescription covers counters that several variants share: entity kill keys
 * are resolved first, then mine, craft, use and break keys are matched on the lowercased registry
 * name. detailDescription first matches exact stat keys, then a few craft-item cases.
 * knownSharedDescriptions and knownDetailDescriptions run those same lookups over fixed probe
 * lists to collect each distinct sentence in a stable order. The class keeps no mutable state.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; the private constructor stops instances from being created.
 */
final class WikiStatSemantics {

    /**
     * Ends with the sentence's full stop, because the stone-slab description appends this list as
     * its final words.
     */
    private static final String STONE_SLAB_MATERIALS = "sten, sandsten, förstenad ek, kullersten, tegel, stentegel, nethertegel och kvarts.";

    private WikiStatSemantics() {
    }

    /**
     * Returns the sentence naming the variants that share one counter, or null when the counter is
     * not shared. Entity kill keys are resolved before registryName is looked at, so they get a
     * sentence even with a null name. Example: ("stat.mineBlock.1", "Minecraft:LOG") lowercases to
     * "minecraft:log" and returns the oak, spruce, birch and jungle sentence.
     * ("stat.pickupItem.1", "minecraft:log") returns null because its prefix is not one of the
     * four handled categories.
     */
    static String sharedDescription(String statKey, String registryName) {
        if (statKey == null)
            return null;
        String entityDescription = sharedEntityDescription(statKey);
        if (entityDescription != null)
            return entityDescription;
        if (registryName == null)
            return null;

        // Only these four prefixes are accepted. The suffix after the prefix is never read, so the
        // registry name alone chooses the sentence.
        boolean supportedCategory = statKey.startsWith("stat.mineBlock.")
            || statKey.startsWith("stat.craftItem.")
            || statKey.startsWith("stat.useItem.")
            || statKey.startsWith("stat.breakItem.");
        if (!supportedCategory)
            return null;

        // Lowercasing with Locale.ROOT makes the comparison case-insensitive without depending on
        // the server's default locale, which could otherwise change how letters such as "I" fold.
        String name = registryName.toLowerCase(Locale.ROOT);
        if ("minecraft:dirt".equals(name))
            return "Delas av jord, grov jord, podsol, gräsblock och åkermark.";
        if ("minecraft:brown_mushroom".equals(name) || "minecraft:red_mushroom".equals(name))
            return "Delas av brun och röd svamp.";
        if ("minecraft:pumpkin".equals(name) || "minecraft:lit_pumpkin".equals(name))
            return "Delas av pumpa och Jack o'Lantern.";
        if ("minecraft:stone_slab".equals(name) || "minecraft:double_stone_slab".equals(name))
            return "Delas av enkla och dubbla stenplattor av " + STONE_SLAB_MATERIALS;
        if ("minecraft:wooden_slab".equals(name) || "minecraft:double_wooden_slab".equals(name))
            return "Delas av enkla och dubbla träplattor i alla sex träslag.";
        if ("minecraft:planks".equals(name))
            return "Delas av plankor i alla sex träslag.";
        if ("minecraft:sapling".equals(name))
            return "Delas av plantor i alla sex träslag.";
        if ("minecraft:log".equals(name) || "minecraft:leaves".equals(name))
            return "Delas av ek, gran, björk och djungel.";
        if ("minecraft:log2".equals(name) || "minecraft:leaves2".equals(name))
            return "Delas av akacia och mörk ek.";
        if ("minecraft:sand".equals(name))
            return "Delas av sand och röd sand.";
        if ("minecraft:sandstone".equals(name))
            return "Delas av vanlig, huggen och slät sandsten.";
        if ("minecraft:tallgrass".equals(name))
            return "Delas av buske, gräs och ormbunke.";
        if ("minecraft:red_flower".equals(name))
            return "Delas av vallmo, blå orkidé, allium, houstonia, fyra tulpaner och prästkrage.";
        if ("minecraft:stonebrick".equals(name))
            return "Delas av vanlig, mossig, sprucken och mejslad stone brick.";
        if ("minecraft:cobblestone_wall".equals(name))
            return "Delas av kullerstensmur och mossig kullerstensmur.";
        if ("minecraft:quartz_block".equals(name))
            return "Delas av alla quartz block-varianter.";
        if ("minecraft:double_plant".equals(name))
            return "Delas av alla sex två block höga växter.";
        if ("minecraft:monster_egg".equals(name))
            return "Delas av alla sex infested block-varianter.";
        // Uses sharedColorFamilyLabel as the membership test, so any registry name that gains a
        // colour label there also gets this sixteen-colour sentence without a separate branch
        // here.
        if (sharedColorFamilyLabel(name) != null)
            return "Delas av alla 16 färger.";
        if ("mc17101:seamless_block".equals(name))
            return "Delas av Seamless Stone och Seamless Sandstone.";
        if ("minecraft:coal".equals(name))
            return "Delas av kol och träkol.";
        if ("minecraft:fish".equals(name))
            return "Delas av rå torsk, lax, clownfisk och blåsfisk.";
        if ("minecraft:cooked_fished".equals(name))
            return "Delas av tillagad torsk och lax.";
        if ("minecraft:potion".equals(name))
            return "Delas av alla dryckes- och kastbrygdsvarianter.";
        if ("minecraft:spawn_egg".equals(name))
            return "Delas av alla spawn egg-varianter.";
        if ("minecraft:golden_apple".equals(name))
            return "Delas av vanligt och förtrollat gyllene äpple.";
        if ("minecraft:skull".equals(name))
            return "Delas av alla huvud- och skalletyper.";
        // A supported category whose registry name is not listed above counts as an unshared
        // counter.
        return null;
    }

    /**
     * Takes the entity id after either kill prefix, so "killed by the player" and "killed the
     * player" stats share the same sentence. Ids are compared case-sensitively, unlike registry
     * names: "stat.killEntity.skeleton" returns null while "stat.killEntity.Skeleton" matches.
     */
    private static String sharedEntityDescription(String statKey) {
        String entityId;
        if (statKey.startsWith("stat.killEntity.")) {
            entityId = statKey.substring("stat.killEntity.".length());
        } else if (statKey.startsWith("stat.entityKilledBy.")) {
            entityId = statKey.substring("stat.entityKilledBy.".length());
        } else {
            return null;
        }
        if ("Skeleton".equals(entityId)) {
            return "Delas av vanliga skelett och Wither Skeletons.";
        }
        if ("Zombie".equals(entityId)) {
            return "Delas av vanliga zombies och zombievillagers.";
        }
        if ("Ozelot".equals(entityId)) {
            return "Delas av ozeloter och tama katter.";
        }
        if ("EntityHorse".equals(entityId)) {
            return "Delas av hästar, åsnor, mulor, zombiehästar och skeletthästar.";
        }
        return null;
    }

    /**
     * Returns an English display label for a colour-family registry name, or null for any other
     * name. The name is lowercased first, so "Minecraft:Wool" still matches. sharedDescription
     * relies on the non-null result to pick its colour sentence.
     */
    static String sharedColorFamilyLabel(String registryName) {
        if (registryName == null)
            return null;
        String name = registryName.toLowerCase(Locale.ROOT);
        if ("minecraft:wool".equals(name))
            return "Wool (All Colors)";
        if ("minecraft:stained_glass".equals(name))
            return "Stained Glass (All Colors)";
        if ("minecraft:stained_glass_pane".equals(name))
            return "Stained Glass Panes (All Colors)";
        if ("minecraft:stained_hardened_clay".equals(name))
            return "Stained Clay (All Colors)";
        if ("minecraft:carpet".equals(name))
            return "Carpets (All Colors)";
        if ("minecraft:dye".equals(name))
            return "Dyes (All Colors)";
        if ("mc17101:horizontal_stained_glass_pane".equals(name))
            return "Horizontal Stained Glass Panes (All Colors)";
        return null;
    }

    /**
     * Feeds one probe per sentence group through sharedDescription, first under a mine key and
     * then under entity kill keys. Only wool stands for the colour families, because every colour
     * family returns the same sentence. The LinkedHashSet keeps probe order and stores each
     * sentence once.
     */
    static List<String> knownSharedDescriptions() {
        LinkedHashSet<String> sentences = new LinkedHashSet<>();
        String[] registryProbes = {
            "minecraft:dirt", "minecraft:brown_mushroom", "minecraft:pumpkin",
            "minecraft:stone_slab", "minecraft:wooden_slab", "minecraft:planks",
            "minecraft:sapling", "minecraft:log", "minecraft:log2", "minecraft:sand",
            "minecraft:sandstone", "minecraft:tallgrass", "minecraft:red_flower",
            "minecraft:stonebrick", "minecraft:cobblestone_wall", "minecraft:quartz_block",
            "minecraft:double_plant", "minecraft:monster_egg", "minecraft:wool",
            "mc17101:seamless_block", "minecraft:coal", "minecraft:fish",
            "minecraft:cooked_fished", "minecraft:potion", "minecraft:spawn_egg",
            "minecraft:golden_apple", "minecraft:skull"
        };
        for (String registryName : registryProbes) {
            // "stat.mineBlock.0" only has to pass the category check, since the suffix is ignored.
            String sentence = sharedDescription("stat.mineBlock.0", registryName);
            if (sentence != null)
                sentences.add(sentence);
        }
        String[] entityProbes = {"Skeleton", "Zombie", "Ozelot", "EntityHorse"};
        for (String entity : entityProbes) {
            // A null registry name is enough here, because kill keys are resolved before the
            // registry name is checked.
            String sentence = sharedDescription("stat.killEntity." + entity, null);
            if (sentence != null)
                sentences.add(sentence);
        }
        // Copies the set into an ArrayList so callers get an indexable list in probe order.
        return new ArrayList<>(sentences);
    }

    /**
     * Stat keys whose detail sentences knownDetailDescriptions collects last, after the key and
     * craft probes.
     */
    static final String[] OCTOBER_DETAIL_PROBES = {
        "stat.mc17101.lootContainersFound",
        "stat.mc17101.betaRegionsDiscovered",
        "stat.mc17101.trappedChestsTriggered",
        "stat.mc17101.longestLifeSeconds",
        "stat.mc17101.wikiDerived.vanillaBlocksMined",
        "stat.mc17101.wikiDerived.vanillaItemsCrafted",
        "stat.mc17101.wikiDerived.vanillaTravelOneCm"
    };

    /**
     * Collects each distinct detail sentence in three passes: plain stat keys, then craft-item
     * registry names, then OCTOBER_DETAIL_PROBES. Every key in the first and third passes matches
     * an exact-key branch of detailDescription, so none of them depends on the registry name.
     */
    static List<String> knownDetailDescriptions() {
        LinkedHashSet<String> sentences = new LinkedHashSet<>();
        String[] keyProbes = {
            "stat.mc17101.wikiDerived.vanillaRecordsPlayed",
            "stat.mc17101.wikiDerived.vanillaItemsDepleted",
            "stat.mc17101.wikiDerived.achievementsCompleted",
            "stat.mc17101.wikiDerived.vanillaItemBlockPlacementActions",
            "stat.damageDealt",
            "stat.damageTaken",
            "stat.mc17101.itemsEnchanted",
            "stat.mc17101.voiceChatSeconds",
            "stat.mc17101.superbolideHits",
            "stat.mc17101.chatMessagesSent",
            "stat.mc17101.highestXpLevel",
            "stat.mc17101.photosFeaturedIn"
        };
        for (String key : keyProbes) {
            String sentence = detailDescription(key, null, false);
            if (sentence != null)
                sentences.add(sentence);
        }
        String[] craftProbes = {
            "minecraft:leather_helmet", "minecraft:written_book", "minecraft:filled_map",
            "minecraft:fireworks", "minecraft:firework_charge"
        };
        for (String registryName : craftProbes) {
            // damageableItem is true so the leather-helmet probe reaches the leather-armour
            // recolouring sentence; with false it would add nothing.
            String sentence = detailDescription("stat.craftItem.0", registryName, true);
            if (sentence != null)
                sentences.add(sentence);
        }
        for (String key : OCTOBER_DETAIL_PROBES) {
            String sentence = detailDescription(key, null, false);
            if (sentence != null)
                sentences.add(sentence);
        }
        return new ArrayList<>(sentences);
    }

    /**
     * Exact stat keys are checked first and return whatever registryName and damageableItem are.
     * Only stat.craftItem. keys with a non-null registry name reach the per-item branches. A null
     * statKey returns null when registryName is also null; with a non-null registryName, the
     * prefix check calls startsWith on it.
     */
    static String detailDescription(String statKey, String registryName,
        boolean damageableItem) {
        if ("stat.mc17101.wikiDerived.vanillaRecordsPlayed".equals(statKey)) {
            return "Summerar befintliga vanilla-räknare för musikskivor som har " + "använts i jukeboxar.";
        }
        if ("stat.mc17101.wikiDerived.vanillaItemsDepleted".equals(statKey)) {
            return "Summerar befintliga breakItem-räknare för föremål i " + "minecraft-namnrymden.";
        }
        if ("stat.mc17101.wikiDerived.achievementsCompleted".equals(statKey)) {
            return "Räknar registrerade vanilla- och BTB-achievements med ett " + "sparat värde över noll; ofärdig checklist-progress räknas inte.";
        }
        if ("stat.mc17101.wikiDerived.vanillaItemBlockPlacementActions".equals(statKey)) {
            return "Summerar endast vanilla-föremål som tekniskt är ItemBlock. " + "Dörrar, sängar, frön och andra specialplaceringsföremål ingår därför inte.";
        }
        if ("stat.damageDealt".equals(statKey)) {
            return "Vanilla räknar nominell direkt melee-skada före målets " + "försvar. Projektiler, brygder och explosioner ingår inte.";
        }
        if ("stat.damageTaken".equals(statKey)) {
            return "Vanilla registrerar inkommande skadeförsök före slutlig " + "rustning, effekter, absorption och hurt resistance.";
        }
        if ("stat.mc17101.itemsEnchanted".equals(statKey)) {
            return "Räknar lyckade föremålsförtrollningar vid ett enchanting " + "table; städ och redan förtrollade fynd ingår inte.";
        }
        if ("stat.mc17101.voiceChatSeconds".equals(statKey)) {
            return "Tid med aktiv röstsändning i den inbyggda röstchatten; " + "att lyssna räknas inte.";
        }
        if ("stat.mc17101.superbolideHits".equals(statKey)) {
            return "Antal gånger spelaren stått under öppen himmel när en " + "superbolid exploderat.";
        }
        if ("stat.mc17101.chatMessagesSent".equals(statKey)) {
            return "Räknar skickade chattmeddelanden; kommandon ingår inte.";
        }
        if ("stat.mc17101.highestXpLevel".equals(statKey)) {
            return "Högsta XP-nivå spelaren haft sedan spårningen började - ett " + "rekord, inte en summa.";
        }
        if ("stat.mc17101.photosFeaturedIn".equals(statKey)) {
            return "Räknar foton där spelaren stod i bild med fri sikt till " + "linsen när fotot togs.";
        }
        if ("stat.mc17101.lootContainersFound".equals(statKey)) {
            return "Genererade lootkistor, fälldispensrar och gruvvagnar som " + "spelaren var först att öppna. Gäller bara sådana som världen " + "skapat från och med 2026-10-03.";
        }
        if ("stat.mc17101.betaRegionsDiscovered".equals(statKey)) {
            return "Antal olika Beta-regioner spelaren har stått i.";
        }
        if ("stat.mc17101.trappedChestsTriggered".equals(statKey)) {
            return "En öppnad fällkista räknas även under Chests Opened.";
        }
        if ("stat.mc17101.longestLifeSeconds".equals(statKey)) {
            return "Längsta speltid utan att dö sedan spårningen började - ett " + "rekord, inte en summa. Bara tid inloggad räknas.";
        }
        if ("stat.mc17101.wikiDerived.vanillaBlocksMined".equals(statKey)) {
            return "Summerar befintliga mineBlock-räknare för block i " + "minecraft-namnrymden.";
        }
        if ("stat.mc17101.wikiDerived.vanillaItemsCrafted".equals(statKey)) {
            return "Summerar befintliga craftItem-räknare för föremål i " + "minecraft-namnrymden.";
        }
        if ("stat.mc17101.wikiDerived.vanillaTravelOneCm".equals(statKey)) {
            return "Summerar vanillas sträckor till fots, simmande, dykande, " + "klättrande, flygande, med minecart, båt, gris och häst. " + "Fall räknas inte.";
        }
        // Below this point only craft keys apply, and the registry name is required to tell the
        // items apart.
        if (registryName == null || !statKey.startsWith("stat.craftItem."))
            return null;
        String name = registryName.toLowerCase(Locale.ROOT);
        // All four leather armour pieces share the recolouring sentence.
        boolean leatherArmor = "minecraft:leather_helmet".equals(name)
            || "minecraft:leather_chestplate".equals(name)
            || "minecraft:leather_leggings".equals(name)
            || "minecraft:leather_boots".equals(name);
        // Needs both conditions. Example: ("stat.craftItem.301", "minecraft:leather_boots", false)
        // skips this branch, matches nothing further and returns null.
        if (damageableItem && leatherArmor) {
            return "Vanilla räknar även omfärgning av läderrustning i crafting-rutan.";
        }
        if ("minecraft:written_book".equals(name)) {
            return "Vid bokkloning räknar vanilla hela outputstacken: " + "originalexemplaret och alla nya kopior. Den ursprungliga " + "signeringen är inte ett craftingrecept.";
        }
        if ("minecraft:filled_map".equals(name)) {
            return "Vid kartkloning räknar vanilla hela outputstacken: " + "originalkartan och alla nya kopior.";
        }
        if ("minecraft:fireworks".equals(name)) {
            return "Räknar antalet raketer som receptet producerar, normalt tre " + "per crafting.";
        }
        if ("minecraft:firework_charge".equals(name)) {
            return "Räknar både när en firework star skapas och när fade colors " + "läggs till på en befintlig star.";
        }
        return null;
    }
}
