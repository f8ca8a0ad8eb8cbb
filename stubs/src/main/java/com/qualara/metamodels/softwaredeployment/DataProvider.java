// Stand-in for the host platform's DataProvider: a data provider deployed on a machine.
package com.qualara.metamodels.softwaredeployment;

public class DataProvider extends DeployedComponent {
}
