// Stand-in for the AWS SDK's region list (AWS can't be reached here).
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
