/**
 * Builds the city report and, when requested, credits the computed funds.
 */
public class ReportThread extends Thread implements Runnable {
    /**
     * Shared game state: run reads the map arrays and tax settings from it, and writes the report
     * lines, funds, population, counters and screen state back into it.
     */
    public CityScreen city;
    /**
     * When true, the computed total is added to city.funds and one old building may collapse; when
     * false, the report only shows the amount as "Funds to add".
     */
    public boolean addFunds;
    
    public ReportThread(CityScreen city, boolean addFunds) {
        this.city = city;
        this.addFunds = addFunds;
    }
    
    /**
     * Scans every tile row by row and sums the stats of finished buildings, then derives income
     * and costs, fills city.reportLines, optionally credits funds and switches the screen; it
     * updates waitMessage and repaints once for each counted building, so progress shows while it
     * runs.
     */
    public final void run() {
        int[] buildingCounts = new int[city.buildingCosts.length];
        int collapseFlag = 0;
        int buildingsCollapsed = 0;
        for (int k = 0; k < buildingCounts.length; ++k) {
            buildingCounts[k] = 0;
        }
        // -1 on both coordinates means no building collapsed in this report.
        city.collapsedX = -1;
        city.collapsedY = -1;
        int landValue = 0;
        int tax = 0;
        int maintenance = 0;
        int pollution = 0;
        int pop = 0;
        int progress = 0;
        // Screen state stays 50 while scanning and is set to 0 or 9 at the end.
        city.screenState = 50;
        // This is the tile count, not the building count, and is used only as the denominator of
        // the progress message.
        int totalBuildings = city.mapWidth * city.mapHeight;
        city.builtCount = 0;

        int i, j, buildingAge;
        for (i = 0; i < city.mapHeight; ++i) {
            for (j = 0; j < city.mapWidth; ++j) {
                ++progress;

                // Only fully built tiles count; tileType minus 10 indexes the per-building arrays,
                // so types below TYPE_ROAD after that offset are skipped.
                if (city.buildProgress[i][j] == 100 && (city.tileType[i][j] - 10) >= city.TYPE_ROAD) {
                    if (city.autoFunds) {
                        city.waitMessage = "Counting funds " + Integer.toString(progress) + " / " + Integer.toString(totalBuildings) + "...";
                    } else {
                        city.waitMessage = "Report " + Integer.toString(progress) + " / " + Integer.toString(totalBuildings) + "...";
                    }

                    city.midlet.repaint();

                    // Takes x before y; entries 1 to 5 of the result are summed below, and entry 0
                    // is not used here.
                    int[] stats = city.computeBuildingStats(j, i);

                    landValue += stats[1];
                    tax += stats[2];
                    maintenance += stats[3];
                    pollution += stats[4];
                    pop += stats[5];

                    // tileType minus 10 must be below buildingCosts.length, since that sizes this
                    // array.
                    buildingCounts[city.tileType[i][j] - 10]++;
                } else {
                    // Unfinished tiles get their progress reset from their age, which is cast to
                    // short. With a lifetime of 200, age 50 gives 0, age 120 gives 50 and age 250
                    // gives 100, so the tile counts on the next report. Only types above 10 are
                    // updated.
                    buildingAge = (short)(city.currentDay - city.buildDay[i][j]);
                    if (city.tileType[i][j] > 10) {
                        if (buildingAge < city.buildingLifetime[city.tileType[i][j] - 10] / 2)
                            city.buildProgress[i][j] = 0;
                        else if (buildingAge >= city.buildingLifetime[city.tileType[i][j] - 10] / 2
                                && buildingAge < city.buildingLifetime[city.tileType[i][j] - 10])
                            city.buildProgress[i][j] = 50;
                        else
                            city.buildProgress[i][j] = 100;
                    }
                }

                // At most one old building collapses per funded report
                if (addFunds && city.currentDay - city.buildDay[i][j] > 11000
                        && city.tileType[i][j] - 10 > city.TYPE_PARK
                        && buildingsCollapsed < 1) {
                    // Demolish takes x then y. The collapse check uses the raw day difference, not
                    // the short age, and its position is kept for the report.
                    city.demolish(j, i);
                    city.collapsedX = j;
                    city.collapsedY = i;
                    collapseFlag = 1;
                    ++buildingsCollapsed;
                }

                // Counted after the collapse check, so a tile reflects its type after any
                // demolish.
                if (city.tileType[i][j] - 10 >= city.TYPE_ROAD) {
                    ++city.builtCount;
                }
            }
        }

        // Tax gains 10% for each full 10000 residents: with pop 25000 the factor is 2 and tax 1000
        // becomes 1200.
        int popFactor = pop / 10000;
        tax += tax * popFactor / 10;

        // taxRate must be from 1 to 29 or this divides by zero. With tax 1200 and rate 10: 1200 /
        // 10 / 20 = 6.
        int incomeBase = tax / (100 / city.taxRate) / (30 - city.taxRate);

        // This is zero below 10000 population, which makes crime, disease and education all zero.
        int scaledIncome = incomeBase * popFactor;
        // Each police station removes one incomeBase, clamped at 0. With base 6 and factor 2,
        // scaled is 12, so one station leaves 6.
        int crimeCost = Math.max(0, scaledIncome - incomeBase * buildingCounts[city.TYPE_POLICE_STATION]);
        // Each hospital removes a tenth, so ten or more hospitals reach 0. With 12 and 3
        // hospitals: 12 - 3 = 9.
        int diseaseCost = Math.max(0, scaledIncome - scaledIncome * buildingCounts[city.TYPE_HOSPITAL] / 10);
        // The division comes first, so scaled income under 20 gives no bonus whatever the school
        // count.
        int educationBonus = scaledIncome / 20 * buildingCounts[city.TYPE_SCHOOL];

        int fundMultiplier;

        // A selection of n divides every reported and credited figure by n+1, and 0 leaves them
        // whole; selection 1 halves them.
        if (city.midlet.menuSelection[2] != 0) {
            fundMultiplier = city.midlet.menuSelection[2] + 1;
        } else {
            fundMultiplier = 1;
        }

        int fundedTax = tax / fundMultiplier;
        int fundedMaintenance = maintenance / fundMultiplier;
        int fundedPollution = pollution / fundMultiplier;
        int fundedCrime = crimeCost / fundMultiplier;
        int fundedDisease = diseaseCost / fundMultiplier;
        int fundedEducation = educationBonus / fundMultiplier;

        city.population = pop;

        // This can be negative, and then crediting lowers funds.
        int addedFunds = fundedTax
                - fundedMaintenance
                - fundedPollution
                - fundedCrime
                - fundedDisease
                + fundedEducation;

        // The fixed block fills indices 0 to 21, and the collapse line takes index 22. The
        // building rows start after these; with 8 building types the array holds 22 + 14 lines.
        int nextLine = collapseFlag != 0 ? 23 : 22;
        city.reportLines = new String[nextLine + (buildingCounts.length - 1) * 2];
        if (collapseFlag != 0) {
            city.reportLines[nextLine - 1] = "Building Collapsed!";
        }

        int line = 0;
        city.reportLines[line++] = city.cityName;
        city.reportLines[line++] =
                city.formatDate(city.startTime + city.currentDay * city.dayMillis);
        city.reportLines[line++] = "Population: ";
        city.reportLines[line++] = "     " + Integer.toString(pop);
        city.reportLines[line++] = "Land value: ";
        city.reportLines[line++] = "     " + Integer.toString(landValue);
        city.reportLines[line++] = "Tax collected (" + Integer.toString(city.taxRate) + "%): ";
        city.reportLines[line++] = "     " + Integer.toString(fundedTax);
        city.reportLines[line++] = "Maintenance: ";
        city.reportLines[line++] = "     " + Integer.toString(fundedMaintenance);
        city.reportLines[line++] = "Pollution: ";
        city.reportLines[line++] = "     " + Integer.toString(fundedPollution);
        city.reportLines[line++] = "Crime: ";
        city.reportLines[line++] = "     " + Integer.toString(fundedCrime);
        city.reportLines[line++] = "Disease: ";
        city.reportLines[line++] = "     " + Integer.toString(fundedDisease);
        city.reportLines[line++] = "Education: ";
        city.reportLines[line++] = "     " + Integer.toString(fundedEducation);
        city.reportLines[line++] = "---------";
        if (addFunds) {
            city.reportLines[line++] = "Added funds: ";
        } else {
            city.reportLines[line++] = "Funds to add: ";
        }

        city.reportLines[line++] = "     " + Integer.toString(addedFunds);
        city.reportLines[line++] = "---------";

        // Index 0 is skipped, matching the array size, which allows (length-1) pairs.
        for (i = 1; i < buildingCounts.length; ++i) {
            city.reportLines[nextLine++] = city.buildingNames[i].toUpperCase() + ":";
            city.reportLines[nextLine++] = "     " + Integer.toString(buildingCounts[i]);
        }

        if (addFunds) {
            city.funds += addedFunds;
        }

        // The auto-funds credit returns to screen 0, resumes time and closes the menu, then sets a
        // message, and sets a second one with the collapse text after it. Every other path shows
        // the report on screen 9 from its first line.
        if (city.autoFunds) {
            if (addFunds) {
                city.reportIndex = 0;
                city.screenState = 0;
                city.timeRunning = true;
                city.menuOpen = false;
                city.midlet.repaint();
                city.setMessage("Added funds", Integer.toString(addedFunds));
                if (collapseFlag != 0) {
                    city.setMessage(
                            "Added funds " + Integer.toString(addedFunds),
                            "Building collapsed");
                }
            } else {
                city.reportIndex = 0;
                city.screenState = 9;
                city.midlet.repaint();
            }
        } else {
            city.reportIndex = 0;
            city.screenState = 9;
            city.midlet.repaint();
        }
    }
}
