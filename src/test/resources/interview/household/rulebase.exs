<?xml version="1.0" encoding="UTF-8"?>
<!-- Screens, screen order and documents of the household interview, on the model in
     src/test/resources/rulebases/household: the applicant's details (values), the applicant's
     children (entity collect) and a summary. The goal is is_eligible. Checkpoints on request
     (connection-supports-checkpoints) and an optional attachment control for the applicant's
     documents on the first screen, for the web interview server. -->
<interactive-components xml:lang="en-US" connection-supports-checkpoints="true">
  <screen-set>
    <screen id="s_applicant" title="About you" entity="global" action="Next" auto="false">
      <input-control type="Text" entity="global" attr="applicant_name" input-type="Textbox" what-if-use="none">
        <caption>What is your name?</caption>
        <state-condition default="enabled"/>
      </input-control>
      <input-control type="Currency" entity="global" attr="weekly_income" input-type="Textbox" what-if-use="none">
        <caption>What is your weekly income?</caption>
        <state-condition default="enabled"/>
      </input-control>
      <control type="Attachment">
        <caption>Your documents</caption>
        <internal-properties>
          <property name="upload-id" type="string">documents</property>
          <property name="allow-download" type="boolean">true</property>
        </internal-properties>
        <state-condition default="optional"/>
      </control>
    </screen>
    <screen id="s_children" title="Your children" entity="global" action="Next" auto="false">
      <container-control type="Entity" entity="child" rel="children" src-ent="global" what-if-use="none">
        <caption>Your children</caption>
        <state-condition default="enabled"/>
        <input-control type="Text" entity="child" attr="child_name" input-type="Textbox" what-if-use="none">
          <caption>Name</caption>
          <state-condition default="enabled"/>
        </input-control>
        <input-control type="Number" entity="child" attr="child_age" input-type="Textbox" what-if-use="none">
          <caption>Age</caption>
          <state-condition default="enabled"/>
        </input-control>
      </container-control>
    </screen>
    <screen id="s_summary" title="Summary" entity="global" action="Submit" auto="false">
      <show-screen condition="Always"/>
      <control type="Label">
        <caption>%applicant_name%, your household has %household_size% people.</caption>
        <state-condition default="enabled"/>
      </control>
      <document-control document-id="letter" document-type="rtf">
        <caption>Your letter</caption>
        <state-condition default="enabled"/>
      </document-control>
      <document-attachment-list>
        <document-attachment attachment-type="Transcript" target-entity="global"/>
      </document-attachment-list>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="Main" entity="global" title="Household">
      <goal-set>
        <goal id="is_eligible" ent="global"/>
      </goal-set>
      <items>
        <screen ref="s_applicant"/>
        <screen ref="s_children"/>
        <screen ref="s_summary"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set>
    <document id="letter" name="Letter" template="letter.rtf">
      <attributes/>
    </document>
    <document id="form" name="Form" template="form.pdf">
      <attributes/>
    </document>
  </document-set>
</interactive-components>
